package com.cyrero.kidswatch;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Generated permission name built on the application package; manual edits are overwritten.
     */
    public static final String C2D_MESSAGE = "com.cyrero.kidswatch.permission.C2D_MESSAGE";
  }
}
