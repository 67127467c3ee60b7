/*
 * Holds three package-private int values and has no behaviour of its own.
 */
package com.obnomex.util;

public class IntTriple
{
    int first;
    int second;
    int third ;
}
