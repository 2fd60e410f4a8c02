package app.service;

import com.mellelio.xplayer.QrLoginKeepAliveService;

/**
 * The poll loop. While the service runs, each run starts one poll on a worker thread, since the poll
 * does network I/O, and posts itself again on the main handler 2000 ms later.
 */
public final class PollTask implements Runnable {
    public final int mode;
    public final QrLoginKeepAliveService service;

    public PollTask(int mode, QrLoginKeepAliveService service) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        if (!QrLoginKeepAliveService.running) {
            return;
        }
        new Thread(new QrPollTask(this.service, this.mode)).start();
        this.service.mainHandler.postDelayed(this, 2000L);
    }
}
