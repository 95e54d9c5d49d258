package com.radiusnetworks.flybuy.sdk.presence

import com.radiusnetworks.flybuy.sdk.data.common.SdkError

/**
 * Extension function to activate the locator in the presence manager
 */
fun PresenceManager.activateLocator() {
    // The pending locator moves to active and is cleared under the same lock, so it can be
    // activated only once; if none is pending, the active locator becomes null.
    synchronized(activeLocatorMutex) {
        activeLocator = locatorToStart
        locatorToStart = null
    }
}

/**
 * Extension function to notify the locator of failure
 */
fun PresenceManager.notifyLocatorFailure(error: SdkError) {
    // Does nothing when no locator is active; state is set to ERROR before the listener hears of
    // the failure.
    activeLocator?.apply {
        state = PresenceState.ERROR
        listener?.onFailure(this, error)
    }
}

/**
 * Extension function to notify the locator of state updates
 */
fun PresenceManager.notifyLocatorUpdate(state: LocatorState) {
    activeLocator?.apply {
        // Only CONFIRMED, PRESENT and ERROR change the state; any other value leaves it as is but
        // is still passed to the listener.
        when (state) {
            LocatorState.CONFIRMED -> {
                this.state = PresenceState.SUCCESS
            }
            LocatorState.PRESENT -> {
                this.state = PresenceState.PRESENT
            }
            LocatorState.ERROR -> {
                this.state = PresenceState.ERROR
            }
            else -> {
                // do nothing
            }
        }
        // The listener sees the state already updated when it is called.
        this.listener?.onUpdate(this, state)
    }
}

/**
 * Extension function to notify the locator that it has started.
 */
fun PresenceManager.notifyLocatorStarted() {
    activeLocator?.apply {
        // State becomes ENABLED before onStarted, so the listener reads the new state.
        this.state = PresenceState.ENABLED
        this.listener?.onStarted(this)
    }
}

/**
 * Extension function to notify the locator that it has stopped and clear the active locator
 */
fun PresenceManager.notifyLocatorStopped() {
    // The listener is called while the lock is held, and the active locator is cleared afterwards
    // even if none was set.
    synchronized(activeLocatorMutex) {
        activeLocator?.apply {
            this.state = PresenceState.DISABLED
            this.listener?.onStopped(this)
        }
        activeLocator = null
    }
}
