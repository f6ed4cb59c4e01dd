/*
 * Requires every command type to carry the cmd0 and cmd1 strings.
 */
package com.zalvavio.musicxand.data.cmd

abstract class BaseCmd {
    abstract var cmd0: String
    abstract var cmd1: String
}
