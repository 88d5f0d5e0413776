/*
 * Checks YspLogReportService under pressure, with a queue of one and one report thread. A client
 * that blocks inside report lets the test fill the queue and see the overflow dropped and counted.
 * It then confirms that destroy still hands the queued entry to the client before it finishes.
 */
package cn.com.talrevex.ysp.log.service;

import cn.com.talrevex.ysp.log.config.LogFileEnum;
import cn.com.talrevex.ysp.log.config.YspLogProperties;
import cn.com.talrevex.ysp.log.model.LogEntry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class YspLogReportServiceTest {

    /** Records each entry and holds the first batch until released. */
    private static class HoldingClient extends YspLogHttpClient {

        /**
         * A thread-safe list, because the service's worker thread adds to it while the test thread
         * reads it.
         */
        final List<String> reported = new CopyOnWriteArrayList<>();
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        HoldingClient(YspLogProperties properties) {
            super(properties);
        }

        @Override
        public void report(List<LogEntry> entries) {
            entered.countDown();
            try {
                // On interrupt the flag is restored and the batch is still recorded.
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reported.addAll(entries.stream().map(LogEntry::getMessage).collect(Collectors.toList()));
        }
    }

    @Test
    void fullQueueDropsAndShutdownReportsWhatIsQueued() throws Exception {
        YspLogProperties properties = new YspLogProperties();
        properties.setEnabled(true);
        properties.setReportEnabled(true);
        properties.setQueueSize(1);
        properties.setReportThreads(1);
        HoldingClient client = new HoldingClient(properties);
        YspLogReportService service = new YspLogReportService(properties, client);
        service.init();

        service.asyncReport(LogFileEnum.EXPOSURE, "taken");
        // Once the worker is inside report, "taken" has left the queue, so "queued" fills the
        // single slot and "dropped" overflows.
        client.entered.await();
        service.asyncReport(LogFileEnum.EXPOSURE, "queued");
        service.asyncReport(LogFileEnum.EXPOSURE, "dropped");
        assertThat(service.getDropCount()).isEqualTo(1);

        // destroy runs on its own thread because it waits for the blocked worker; the client is
        // released only after the service stops running, so delivery of "queued" must happen
        // during shutdown.
        Thread shutdown = new Thread(service::destroy);
        shutdown.start();
        while (service.isRunning()) {
            Thread.yield();
        }
        client.release.countDown();
        shutdown.join();
        assertThat(client.reported).containsExactly("taken", "queued");
    }
}
