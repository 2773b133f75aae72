/*
 * Gson root of the AB config. The list starts empty, so a config without the abTest key still
 * yields a bean with no experiments.
 */
package com.qq.control.configBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The AB config served by the SDK backend: its experiments.
 */
public class TestConfigBean {
    private List<AbTest> abTest = new ArrayList<>();

    public List<AbTest> getAbTest() {
        return abTest;
    }
}
