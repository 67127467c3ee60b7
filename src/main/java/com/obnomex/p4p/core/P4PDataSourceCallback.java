package com.obnomex.p4p.core;

/**
 * Marks the owner that a P4PDataSource.P4PDataHandler writes its downloaded data back to.
 */
interface P4PDataSourceCallback {
}
