/*
 * Turns manifest meta-data into ConfigModule instances: each entry whose value is the string
 * "ConfigModule" has its key taken as a class name, which is instantiated reflectively through its
 * no-argument constructor. The result is sorted by priority, highest first. A missing package,
 * class or constructor is rethrown as RuntimeException, so one bad entry stops the whole parse.
 */
package io.galvafen.library.mvp.ui.mvp.integration;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the ConfigModules named in the manifest's application meta-data (value "ConfigModule"),
 * highest priority first.
 */
public final class ManifestParser {
    private static final String MODULE_VALUE = "ConfigModule";

    private final Context context;

    public ManifestParser(Context context) {
        this.context = context;
    }

    public List<ConfigModule> parse() {
        List<ConfigModule> modules = new ArrayList<>();
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    // Bundle values are Objects, so only a String exactly equal to "ConfigModule"
                    // matches; entries with other values are skipped.
                    if (MODULE_VALUE.equals(metaData.get(key))) {
                        modules.add(newModule(key));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Unable to find metadata to parse ConfigModule", e);
        }
        // Comparing b to a gives descending order, so priorities 1, 5, 3 come out as 5, 3, 1; the
        // sort is stable, so equal priorities keep their meta-data iteration order.
        Collections.sort(modules, (a, b) -> Integer.compare(b.priority(), a.priority()));
        return modules;
    }

    private static ConfigModule newModule(String className) {
        try {
            // A class that cannot be found, or that has no accessible no-argument constructor,
            // ends in the catch below.
            Object module = Class.forName(className).getDeclaredConstructor().newInstance();
            if (!(module instanceof ConfigModule)) {
                throw new RuntimeException("Expected instanceof ConfigModule, but found: " + module);
            }
            return (ConfigModule) module;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to instantiate ConfigModule implementation for " + className, e);
        }
    }
}
