/*
 * Carries a value through the proxy-list steps together with the display settings those steps
 * consult.
 */
package com.github.kr328.clash.pipeline

class Pipeline<T>(val input: T, val uiSettings: UiSettings)
