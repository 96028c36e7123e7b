/*
 * Keeps at most one transform job running per collector. The holder carries the current job from
 * one emit to the next, and each emit stops that job before launching the next one on the given
 * scope.
 */
package tennis.ads

/**
 * Cancels the previous inner job and starts a new one when a new value is emitted.
 * If a previous job exists, it is cancelled with "Child of the scoped flow was cancelled" and joined first.
 */
class ScopedFlowCollector(
    val holder: ObjectHolder,
    val scope: TaskScope,
    val transform: LatestTransform,
    val downstream: ValueCollector,
) : ValueCollector {
	override suspend fun emit(value: Any?) {
        // Cancel the previous job if it exists
        val job: TaskJob? = holder.value as TaskJob?

        job?.cancel(ChildCancellation("Child of the scoped flow was cancelled"))
        job?.join() // Wait until the cancelled job has completed

        // Launch and remember a new job
        holder.value = TaskLaunchers.startJob(
            scope,
            null,
            TransformLaunchBlock(transform, downstream, value, null),
            1,
        )
    }
}
