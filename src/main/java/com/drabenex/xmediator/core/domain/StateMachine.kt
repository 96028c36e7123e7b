/*
 * Keeps a current state and a set of listeners; notifyListeners hands a state and action pair to
 * every listener, and onTransition adds one that runs its callback only for one exact pair.
 */
package com.drabenex.xmediator.core.domain

internal class StateMachine<Action>(
    initialState: State<Action>,
) {
    var state: State<Action>? = initialState
        private set

    private val listeners: MutableSet<(State<Action>, Action) -> Unit> = mutableSetOf()

    interface State<Action> {
        fun nextState(action: Action): State<Action>? = null
    }

    fun onTransition(
        state: State<Action>,
        action: Action,
        invalidTransitionCallback: () -> Unit
    ) {
        // The pair is compared with equals, so the callback runs only when both the notified state
        // and action match the ones given here.
        listeners.add { currentState, currentAction ->
            if (state == currentState && action == currentAction) invalidTransitionCallback()
        }
    }

    fun notifyListeners(state: State<Action>, action: Action) {
        for (listener in listeners) {
            listener(state, action)
        }
    }

}
