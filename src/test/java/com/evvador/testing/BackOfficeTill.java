package com.evvador.testing;

import com.evvador.utility.MyApplication;

import org.junit.After;
import org.junit.Before;

import java.io.File;

import backoffice.BackOfficeStandIn;

/**
 * A screen test on a till synchronized with the back-office stand-in started from its seed
 * (Till.synchronizedWith); after each test its screens are closed, the requests it started end
 * (their replies go to its own main looper, not the next test's) and the stand-in is stopped.
 */
public abstract class BackOfficeTill {

    protected BackOfficeStandIn backOffice;
    protected MyApplication app;

    @Before
    public void setUp() throws Exception {
        backOffice = new BackOfficeStandIn(0, new File(BackOfficeStandIn.DEFAULT_SEED)).start();
        app = Till.synchronizedWith(backOffice);
    }

    @After
    public void tearDown() throws InterruptedException {
        Till.closeScreens();
        app.executeSynchronizerService(false);
        Till.awaitBackgroundSyncs();
        backOffice.stop();
    }
}
