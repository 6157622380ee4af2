package com.example.sonixvideostream;

/**
 * Runs until setRunning(false). VideoObj stops it and waits for it in onPause; nothing starts it.
 */
public class RecordThread extends Thread {
    private volatile boolean bRunning = false;

    public void setRunning(boolean bRun) {
        bRunning = bRun;
    }

    @Override
    public void run() {
        while (bRunning) {
            try {
                sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
