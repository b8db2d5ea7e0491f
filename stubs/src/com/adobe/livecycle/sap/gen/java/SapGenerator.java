package com.adobe.livecycle.sap.gen.java;

import fiber.gen.java.JavaGenerator;

/**
 * Stand-in for the outside SAP whole-model generator that FiberGen's -gen sap loads by name:
 * it hands the work on to this project's JavaGenerator.
 */
public class SapGenerator extends JavaGenerator {
}
