package com.calretec.smarthome.bean;

/**
 * A low-power alarm; the receive loop only checks that there is one.
 */
public class PowerLess {
}
