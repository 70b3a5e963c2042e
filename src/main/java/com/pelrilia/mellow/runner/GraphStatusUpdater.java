/*
 * Declares no methods; implementing it adds no behaviour.
 */
package com.pelrilia.mellow.runner;

public interface GraphStatusUpdater {
}
