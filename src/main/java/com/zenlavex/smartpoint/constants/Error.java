/*
 * Empty class; inside this package the bare name Error refers to it, not java.lang.Error.
 */
package com.zenlavex.smartpoint.constants;

public class Error {
}
