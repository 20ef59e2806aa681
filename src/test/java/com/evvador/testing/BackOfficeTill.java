package com.evvador.testing;

import com.evvador.utility.MyApplication;

import org.junit.After;
import org.junit.Before;

import java.io.File;

import backoffice.BackOfficeStandIn;

/**
 * A screen test on a till synchronized with the back-office stand-in started from its seed
 * (Till.synchronizedWith); its screens are closed and the stand-in stopped after each test.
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
    public void tearDown() {
        Till.closeScreens();
        app.executeSynchronizerService(false);
        backOffice.stop();
    }
}
