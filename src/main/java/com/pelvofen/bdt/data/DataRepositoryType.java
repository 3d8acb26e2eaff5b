/*
 * Marks a repository as the read side or the write side; file repositories use it to choose the
 * input or output directory.
 */
package com.pelvofen.bdt.data;

public enum DataRepositoryType {
    SOURCE, DESTINATION;
}
