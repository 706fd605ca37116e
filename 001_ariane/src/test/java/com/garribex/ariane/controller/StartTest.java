package com.garribex.ariane.controller;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garribex.ariane.CoreContext;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void loadingTheMainViewRegistersEveryController() throws Exception {
        MainView.load();
        CoreContext core = CoreContext.getInstance();
        for (Field field : CoreContext.class.getFields()) {
            if (field.getName().endsWith("Controller")) {
                assertNotNull(field.get(core), field.getName());
            }
        }
        assertNotNull(core.mainCaveFile);
    }
}
