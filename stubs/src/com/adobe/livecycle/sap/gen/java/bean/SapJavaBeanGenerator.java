package com.adobe.livecycle.sap.gen.java.bean;

import fiber.gen.java.bean.JavaBeanGenerator;

/**
 * Stand-in for the outside SAP bean generator that FiberGen's -gen sap -e loads by name: it
 * hands the work on to this project's JavaBeanGenerator.
 */
public class SapJavaBeanGenerator extends JavaBeanGenerator {
}
