// Starts the stand-in backend and push servers on this machine and points the apps' settings at them.
package stubs;

import stubs.push.PushServer;
import stubs.server.Backend;

import java.io.IOException;

public final class StandIns {

    private StandIns() {
    }

    /**
     * Starts both servers on the given ports (0 picks free ones) unless they run already, and sets the
     * settings that the apps read: server.url, cim.host and cim.port, and bugly.url
     * for the crash reporter that albedex links. Call it before the apps' classes load.
     */
    public static synchronized void start(int backendPort, int pushPort) throws IOException {
        if (Backend.port() < 0) {
            Backend.start(backendPort);
        }
        if (PushServer.port() < 0) {
            PushServer.start(pushPort);
        }
        System.setProperty("server.url", "http://127.0.0.1:" + Backend.port());
        System.setProperty("bugly.url", System.getProperty("server.url") + "/bugly");
        System.setProperty("cim.host", "127.0.0.1");
        System.setProperty("cim.port", String.valueOf(PushServer.port()));
    }

    /** For tests and the start commands: both servers on free loopback ports. */
    public static void start() throws IOException {
        start(0, 0);
    }

    /** Runs both servers until stopped: args are the backend's and the push server's ports (default 8080, 23456). */
    public static void main(String[] args) throws IOException, InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 23456);
        System.out.println("stand-ins running: -Dserver.url=" + System.getProperty("server.url")
                + " -Dcim.host=127.0.0.1 -Dcim.port=" + PushServer.port());
        Thread.currentThread().join();
    }
}
