/*
 * Starts the stand-in servers on 127.0.0.1 and points the app's settings (AppConfig's system
 * properties) at them: once per JVM for tests and runs, or on their own with main().
 */
package com.welvivio.stubserver;

public final class StandInServers {

    public static BackendServer backend;
    public static CunnarServer cunnar;
    public static CompanyInfoServer companyInfo;

    private StandInServers() {
    }

    /** Starts the servers once and sets the settings; later calls reuse them. */
    public static synchronized BackendServer start() throws Exception {
        if (backend == null) {
            backend = new BackendServer();
            String root = backend.start(Integer.getInteger("welvivio.backend.port", 0));
            System.setProperty("welvivio.url.https", root);
            System.setProperty("welvivio.url.http", root);
            cunnar = new CunnarServer().start("welvivio.url.cunnar");
            companyInfo = new CompanyInfoServer().start("welvivio.url.yj");
        }
        return backend;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend stand-in: " + System.getProperty("welvivio.url.https"));
        System.out.println("Cunnar cloud stand-in: " + cunnar.root);
        System.out.println("company-information stand-in: " + companyInfo.root);
        System.out.println("Ctrl-C stops the servers.");
        Thread.currentThread().join();
    }
}
