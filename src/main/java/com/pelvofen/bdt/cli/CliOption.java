package com.pelvofen.bdt.cli;

/**
 * Each constant's name is the short flag string used on the command line, so renaming a constant
 * changes the flag users type.
 */
public enum CliOption {
    t, // transform
    r, // restart
    rb, // rollback
    v, // validate
    c, // configfile
    p, // policyfile
    central, // central policy profile
    e, // encrypt password
    h, // help
    f, // populate property file
    sv, // skip validation
    ls, // data source object [tables, column list]
    ld, // data destination object [tables, column list]
    table, // table name
    db, // database name
    rg, // register
    ip // CipherTrust Manager IP
}
