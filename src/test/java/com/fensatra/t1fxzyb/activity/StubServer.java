package com.fensatra.t1fxzyb.activity;

import org.junit.rules.ExternalResource;

import stubserver.ErpServer;

/** A fresh stub server for each test: started on a free port with the app pointed at it, stopped after the test. */
public final class StubServer extends ExternalResource {
    public ErpServer server;

    @Override
    protected void before() {
        server = ErpServer.start(0);
        LoginTest.pointAt(server);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
