/*
 * Calls every method of IProjectlogEnvironmentSettings reflectively on
 * ProjectlogEnvironmentSettingsQA and asserts each URL starts with the QA prefix, so every method
 * must take no arguments and return a String.
 */
package com.alnolin.android.api.projectlog;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Method;

public class ProjectlogEnvironmentSettingsQATest {

    @Test
    public void everyQaEndpointIsOnTheQaHost() throws Exception {
        for (Method endpoint : IProjectlogEnvironmentSettings.class.getMethods()) {
            String url = (String) endpoint.invoke(new ProjectlogEnvironmentSettingsQA());
            assertTrue(url, url.startsWith("http://api-qa.example/Mobile/ProjectLog/v1/"));
        }
    }
}
