/*
 * An empty lambda with no arguments, usable as a hook that does nothing.
 */
package com.zy.callrecord.utils

internal val PostMachineConfigAfter = {
}
