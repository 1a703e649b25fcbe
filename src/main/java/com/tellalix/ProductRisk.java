package com.tellalix;

/**
 * Product risk levels; Medium is the only constant declared.
 */
public enum ProductRisk {
	Medium
}
