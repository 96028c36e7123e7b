/*
 * Processes waterfall outcomes through a suspending call, while onStarted and onFinished report
 * stage boundaries without suspending.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions;

import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResultEvent;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface ResultHandler {
    Object process(ResultEvent.Outcome outcome, Continuation<? super Unit> continuation);

    void onStarted(ResultEvent.Stage stage);

    void onFinished(ResultEvent.Stage stage);
}
