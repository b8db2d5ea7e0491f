package com.adobe.livecycle.sap.gen.java.service;

import fiber.gen.java.service.JavaServiceGenerator;

/**
 * Stand-in for the outside SAP service wrapper generator that FiberGen's -gen sap -s loads by
 * name: it hands the work on to this project's JavaServiceGenerator.
 */
public class SapServiceWrapperGenerator extends JavaServiceGenerator {
}
