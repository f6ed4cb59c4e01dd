/*
 * Empty common supertype that lets one list hold different filter kinds.
 */
package com.zalvavio.musicxand.data.cmd.common

abstract class BaseFilter
