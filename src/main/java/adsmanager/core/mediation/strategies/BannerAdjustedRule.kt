/*
 * Chooses which ads to serve at an interstitial or a rewarded placement from a list of priced
 * candidates, and returns a Plan whose indices point into that list. decideInterstitial floors
 * each viable candidate and finds the cleared interstitial and rewarded leaders in one pass. It
 * then weighs the swap gate against chains headed by the interstitial leader. decideRewarded
 * applies no floor: it ranks viable candidates by value and lets the best single option or a gated
 * chain win. Both build chains through chains and score them with the shared revenue, cost and
 * netValue sums, keeping no state between calls.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.api.AdType

/**
 * Interstitial pages and rewarded placements in one floor-and-swap protocol.
 * Each candidate's value is its revenue minus the cost it displaces. Pure
 * decision steps:
 *
 * - Floor: a candidate clears when
 *   `revenue > (1 + threshold) × displacedCost`.
 * - Swap gate (interstitial placement): the best cleared rewarded displaces the
 *   interstitial leader when `rewardedRevenue ≥ rewardedCost − leaderCost +
 *   swapMultiplier × leaderRevenue`.
 * - Back to back: a chain's total revenue must reach
 *   `backToBackMultiplier × leaderRevenue` plus the displaced cost of the
 *   chained ads; the passing chain with the highest net value wins.
 */
object BannerAdjustedRule {

    /** One candidate ad with its [revenue] and the [displacedCost] it would replace. */
    data class Candidate(
        val adType: AdType,
        val revenue: Double,
        val displacedCost: Double,
        val viable: Boolean = true,
        /** Whether this ad may take part in a chain. */
        val chainable: Boolean = true,
    ) {
        /** Revenue net of the displaced cost. */
        val value: Double get() = revenue - displacedCost
    }

    /** One gate outcome — [evaluated] tells whether the gate ran, [passed] its result. */
    data class Gate(val evaluated: Boolean = false, val passed: Boolean = false) {
        /**
         * True only when the gate both ran and passed, so a default Gate is never cleared and
         * callers need not check evaluated separately.
         */
        val cleared get() = evaluated && passed
    }

    /** Why the serving candidates won — the mechanism behind `serve`. */
    enum class Reason(val token: String) {
        /** The best cleared interstitial serves alone. */
        HIGHEST_INTERSTITIAL("highest_cave_interstitial"),
        /** The swap gate cleared — the rewarded leader serves instead of the interstitial leader. */
        SWAP("swap_rule"),
        /** No interstitial cleared its floor — the rewarded leader serves. */
        INVOLUNTARY_SWAP("involuntary_swap"),
        /** A chain cleared its gate and serves. */
        BACK_TO_BACK("b2b_rule"),
        /** A rewarded was viable but none cleared its floor — the interstitial leader serves. */
        FLOOR_BLOCKED_SWAP("floor_blocked_swap"),
        /** Nothing serves although a candidate was available. */
        SWAP_DISABLED("swap_disabled"),
        /** Every candidate floored — serve nothing. */
        FLOORED_ALL("floored_all"),
        /** Rewarded-placement auction: the single candidate with the highest value serves. */
        RV_PLACEMENT_ARGMAX("rv_placement_argmax"),
        /** Rewarded-placement auction with no viable candidate. */
        NO_FILL("no_fill"),
    }

    /**
     * Decides the interstitial placement: floors, then the swap gate and the
     * back-to-back chains headed by the interstitial leader. Returns the serve
     * list with the reason behind it and both gate outcomes.
     */
    fun decideInterstitial(candidates: List<Candidate>, settings: Settings): Plan {
        // anyViable decides the early return below. rewardedViable, unlike rewardedLeader, ignores
        // the floor, which is how FLOOR_BLOCKED_SWAP tells a floored rewarded from an absent one.
        val anyViable = candidates.any { it.viable }
        val rewardedViable = candidates.any { it.viable && it.adType == AdType.REWARDED }
        // The leaders and floors fall out of one pass.
        var interstitialLeader = -1
        // When a new leader appears, the old leader drops to runner-up, so values 3, 5, 4 in that
        // order end with the 5 leading and the 4 as runner-up.
        var interstitialRunnerUp = -1
        var rewardedLeader = -1
        // Floor results are kept per index because the chain pool below reuses them, and a
        // non-viable candidate never clears.
        val clears = BooleanArray(candidates.size)
        candidates.forEachIndexed { index, candidate ->
            clears[index] = candidate.viable && clearsFloor(
                candidate.revenue,
                candidate.displacedCost,
                settings.bannerDisplacementPercentageThreshold
            )
            if (candidate.adType == AdType.REWARDED) {
                // Only cleared rewardeds can lead, and replacing the leader needs a strictly
                // greater value, so the earliest index wins ties.
                if (clears[index] && (rewardedLeader < 0 || candidate.value > candidates[rewardedLeader].value)) {
                    rewardedLeader = index
                }
            } else if (candidate.adType == AdType.INTERSTITIAL && clears[index]) {
                // Only cleared interstitials are ranked here; candidates of other ad types get a
                // floor result but never lead.
                if (interstitialLeader < 0 || candidate.value > candidates[interstitialLeader].value) {
                    interstitialRunnerUp = interstitialLeader
                    interstitialLeader = index
                } else if (interstitialRunnerUp < 0 || candidate.value > candidates[interstitialRunnerUp].value) {
                    interstitialRunnerUp = index
                }
            }
        }
        val plan = Plan(
            interstitial = interstitialLeader,
            secondInterstitial = interstitialRunnerUp,
            rewarded = rewardedLeader
        )
        // With nothing viable, the plan carries only the -1 leaders, an empty serve list, a null
        // reason and unevaluated gates.
        if (!anyViable) return plan
        // The swap gate needs both the rewarded leader and the interstitial leader.
        val swapGate = if (settings.swapEnabled && rewardedLeader >= 0 && interstitialLeader >= 0) {
            val rewarded = candidates[rewardedLeader]
            val leader = candidates[interstitialLeader]
            // Example: leader revenue 2 and cost 0.5, rewarded revenue 4 and cost 1, multiplier
            // 1.5. The bar is 1 − 0.5 + 3 = 3.5, so 4 passes, and equality would also pass.
            Gate(
                evaluated = true,
                passed = rewarded.revenue >= (rewarded.displacedCost -
                    leader.displacedCost + leader.revenue * settings.swapMultiplier)
            )
        } else Gate()
        // Chains are built only from a chainable interstitial leader.
        val chainFoundInterstitialSequence = settings.backToBackEnabled &&
            interstitialLeader >= 0 && candidates[interstitialLeader].chainable
        // rungs is empty when chaining is off, when no interstitial cleared, or when the leader is
        // not chainable; the back-to-back gate then stays unevaluated.
        val rungs =
            if (!chainFoundInterstitialSequence) emptyList()
            else {
                // The pool excludes the leader, since chains adds it itself, and holds only
                // candidates that cleared the floor.
                val pool = candidates.indices.filter {
                    it != interstitialLeader && clears[it] &&
                        candidates[it].chainable &&
                        // Interstitials are always eligible here, rewardeds only if opted into.
                        (candidates[it].adType == AdType.INTERSTITIAL || settings.backToBackRewardedEnabled)
                }
                // chains appends the leader last, so with the default length of 2 each rung is the
                // best follower followed by the leader.
                chains(candidates, interstitialLeader, pool, settings.maxChainLength)
            }
        // Chains that clear the back-to-back bar; the one with the highest net value wins.
        val bestChain = rungs
            .filter { order ->
                val addedCost = cost(order.dropLast(1), candidates)
                // dropLast(1) removes the leader, so addedCost is the followers' displaced cost.
                // Example: leader revenue 2, follower revenue 3 and cost 0.5, multiplier 1.75: 5 ≥
                // 3.5 + 0.5 passes. maxByOrNull keeps the first of equal net values.
                revenue(order, candidates) >=
                    candidates[interstitialLeader].revenue * settings.backToBackMultiplier + addedCost
            }
            .maxByOrNull { netValue(it, candidates) }
        // The gate counts as evaluated whenever any rung was built, and it passes when at least
        // one rung met the bar.
        val backToBackGate = if (rungs.isEmpty()) Gate() else Gate(evaluated = true, passed = bestChain != null)
        // The rewarded may serve when the gate cleared or no interstitial cleared its floor.
        val swapEligible = settings.swapEnabled && rewardedLeader >= 0 &&
            (interstitialLeader < 0 || swapGate.cleared)
        // A passing chain still wins unless the rewarded matches its net value.
        val swapServes =
            if (swapEligible && bestChain != null) candidates[rewardedLeader].value >= netValue(bestChain, candidates)
            else swapEligible
        // Priority runs from the rewarded, to the chain, to the interstitial leader alone.
        // swapServes also covers the involuntary case: with swap on, a cleared rewarded and no
        // cleared interstitial, the rewarded serves without the gate. A rewarded whose value
        // equals a passing chain's net value wins.
        val (serve, reason) = when {
            swapServes -> listOf(rewardedLeader) to
                (if (interstitialLeader < 0) Reason.INVOLUNTARY_SWAP else Reason.SWAP)
            bestChain != null -> bestChain to Reason.BACK_TO_BACK
            // FLOOR_BLOCKED_SWAP needs swap on and some viable rewarded with none clearing the
            // floor. A rewarded that cleared but failed the swap gate yields HIGHEST_INTERSTITIAL
            // instead.
            interstitialLeader >= 0 -> listOf(interstitialLeader) to
                (if (settings.swapEnabled && rewardedViable && rewardedLeader < 0) Reason.FLOOR_BLOCKED_SWAP
                else Reason.HIGHEST_INTERSTITIAL)
            // Reached only without a cleared interstitial, and a cleared rewarded here implies
            // swap is off. Every remaining case is FLOORED_ALL.
            rewardedLeader >= 0 && !settings.swapEnabled -> emptyList<Int>() to Reason.SWAP_DISABLED
            else -> emptyList<Int>() to Reason.FLOORED_ALL
        }
        // The copy keeps the leader indices from the single pass and adds the outcome to them.
        return plan.copy(serve = serve, reason = reason, swapGate = swapGate, backToBackGate = backToBackGate)
    }

    /**
     * Decides the rewarded placement: the highest-value viable rewarded, the
     * interstitial leader when [Settings.rewardedInterstitialEnabled], and the
     * opted-into chains judged against the chain gate, the best by net value
     * serving.
     */
    fun decideRewarded(candidates: List<Candidate>, settings: Settings): Plan {
        var rewardedLeader = -1
        var rewardedRunnerUp = -1
        var interstitialLeader = -1
        var interstitialRunnerUp = -1
        // No floor applies at this placement: every viable candidate is ranked by value, with the
        // same leader and runner-up handover as the interstitial pass.
        for (index in candidates.indices) {
            val candidate = candidates[index]
            if (!candidate.viable) continue
            when (candidate.adType) {
                AdType.REWARDED ->
                    if (rewardedLeader < 0 || candidate.value > candidates[rewardedLeader].value) {
                        rewardedRunnerUp = rewardedLeader
                        rewardedLeader = index
                    } else if (rewardedRunnerUp < 0 ||
                        candidate.value > candidates[rewardedRunnerUp].value
                    ) rewardedRunnerUp = index

                AdType.INTERSTITIAL ->
                    if (interstitialLeader < 0 || candidate.value > candidates[interstitialLeader].value) {
                        interstitialRunnerUp = interstitialLeader
                        interstitialLeader = index
                    } else if (interstitialRunnerUp < 0 ||
                        candidate.value > candidates[interstitialRunnerUp].value
                    ) interstitialRunnerUp = index

                else -> Unit
            }
        }
        val plan = Plan(
            interstitial = interstitialLeader,
            secondInterstitial = interstitialRunnerUp,
            rewarded = rewardedLeader,
            secondRewarded = rewardedRunnerUp,
        )
        // NO_FILL needs neither a viable rewarded nor a viable interstitial, even when
        // rewardedInterstitialEnabled is off; candidates of other types alone also give NO_FILL.
        if (rewardedLeader < 0 && interstitialLeader < 0) return plan.copy(reason = Reason.NO_FILL)
        var best: List<Int> = emptyList()
        var bestValue = 0.0
        var reason: Reason? = null

        // Keeps the first option of the highest value, so a rewarded wins a tie over an interstitial.
        fun consider(order: List<Int>, value: Double, why: Reason) {
            // The first call always stores its option, even with a negative value, because the
            // comparison applies only once best is non-empty. Later options, chains included, need
            // a strictly higher value.
            if (best.isNotEmpty() && value <= bestValue) return
            best = order
            bestValue = value
            reason = why
        }

        // Call order sets tie precedence: the rewarded leader first, then the interstitial leader,
        // then chains in the order they are judged.
        if (rewardedLeader >= 0) {
            consider(listOf(rewardedLeader), candidates[rewardedLeader].value, Reason.RV_PLACEMENT_ARGMAX)
        }
        if (settings.rewardedInterstitialEnabled && interstitialLeader >= 0) {
            consider(listOf(interstitialLeader), candidates[interstitialLeader].value, Reason.RV_PLACEMENT_ARGMAX)
        }
        // These accumulate over every judged chain, and chainPassed stays true once any chain has
        // cleared.
        var chainEvaluated = false
        var chainPassed = false

        // A chain must clear the chain gate against the rewarded leader, if there is one.
        fun judge(order: List<Int>) {
            val chainRevenue = revenue(order, candidates)
            val chainCost = cost(order, candidates)
            // Without a rewarded leader there is nothing to gate against, so every chain is
            // considered on its net value and the gate stays unevaluated.
            if (rewardedLeader >= 0) {
                // Example with multiplier 1.75 and a rewarded leader of revenue 2 and cost 0: a
                // chain of revenue 3 and cost 0 faces the bar 0 − 0 + 3.5, fails, and is never
                // considered.
                val cleared = clearsChainGate(
                    chainRevenue, chainCost, candidates[rewardedLeader],
                    settings.backToBackMultiplier
                )
                chainEvaluated = true
                chainPassed = chainPassed || cleared
                if (!cleared) return
            }
            // Revenue minus cost equals the chain's summed values, the same measure the single
            // options use.
            consider(order, chainRevenue - chainCost, Reason.BACK_TO_BACK)
        }

        // Chain pools take viable chainable candidates whatever their floor result, since this
        // placement applies no floor.
        val chainable = candidates.indices.filter { candidates[it].viable && candidates[it].chainable }
        if (settings.rewardedTwoInterstitialsEnabled) {
            // These chains have no head. With length 2 this gives the two highest-value
            // interstitials, and fewer than two interstitials give no chain.
            val pool = chainable.filter { candidates[it].adType == AdType.INTERSTITIAL }
            for (order in chains(candidates, -1, pool, settings.maxChainLength)) {
                judge(order)
            }
        }
        // The rewarded leader heads these chains and is also the gate's reference, so its revenue
        // counts on both sides of the gate.
        if (settings.rewardedInChainEnabled && rewardedLeader >= 0 && candidates[rewardedLeader].chainable) {
            // The pool drops the leader, since chains adds it. It keeps other rewardeds, or every
            // other viable chainable candidate when rewardedChainInterstitialsEnabled is on.
            val pool = chainable.filter {
                it != rewardedLeader &&
                    (candidates[it].adType == AdType.REWARDED || settings.rewardedChainInterstitialsEnabled)
            }
            for (order in chains(candidates, rewardedLeader, pool, settings.maxChainLength)) {
                judge(order)
            }
        }
        // Nothing serves only when there is no rewarded leader, no interstitial option was
        // considered, and no headless chain was produced.
        if (best.isEmpty()) reason = Reason.SWAP_DISABLED
        // swapGate keeps its default value, because this placement has no swap gate.
        return plan.copy(
            serve = best,
            reason = reason,
            backToBackGate = if (chainEvaluated) Gate(evaluated = true, passed = chainPassed) else Gate()
        )
    }

    /**
     * A chain = the [head] (-1 headless) plus a value-ordered prefix of [pool],
     * with lengths 2..[maxLength]. Value ties order rewarded first.
     */
    private fun chains(
        candidates: List<Candidate>, head: Int, pool: List<Int>, maxLength: Int
    ): List<List<Int>> {
        // Sorted by descending value, with a rewarded ahead of any other type on equal value.
        // sortedWith is stable, so remaining ties keep pool order.
        val ordered = pool.sortedWith(
            compareByDescending<Int> { candidates[it].value }
                .thenBy { if (candidates[it].adType == AdType.REWARDED) 0 else 1 }
        )
        // The head is appended after the followers, so it ends up last in every chain.
        val prefix = if (head >= 0) listOf(head) else emptyList()
        // Lengths run from 2 to maxLength. A maxLength below 2 yields no chains, and a length is
        // skipped when the pool is too small. Example: head h, pool a, b, c and maxLength 3 give
        // [a, h] and [a, b, h].
        return (2..maxLength).mapNotNull { length ->
            val take = length - prefix.size
            if (ordered.size >= take) ordered.take(take) + prefix else null
        }
    }

    /** The floor test: a candidate clears only when its revenue strictly exceeds `(1 + threshold) × displacedCost`. */
    fun clearsFloor(revenue: Double, displacedCost: Double, threshold: Double): Boolean =
        revenue > (threshold + 1) * displacedCost

    /** The chain gate: `revenue ≥ block − extension.displacedCost + multiplier × extension.revenue`. */
    private fun clearsChainGate(revenue: Double, block: Double, extension: Candidate, multiplier: Double): Boolean {
        // Example: block 1, extension revenue 2 and cost 0.5, multiplier 1.75. The bar is 1 − 0.5
        // + 3.5 = 4.
        val candidateReturn = extension.revenue * multiplier
        return revenue >= (block - extension.displacedCost + candidateReturn)
    }

    /**
     * Sums over indices into candidates, and an empty order sums to 0.0.
     */
    private fun cost(order: List<Int>, candidates: List<Candidate>): Double = order.sumOf { candidates[it].displacedCost }

    private fun revenue(order: List<Int>, candidates: List<Candidate>): Double = order.sumOf { candidates[it].revenue }

    /**
     * Equals revenue minus cost of the same order, since each candidate's value is its revenue
     * minus its displacedCost.
     */
    private fun netValue(order: List<Int>, candidates: List<Candidate>): Double = order.sumOf { candidates[it].value }

    /** The decision's observable facts: the serve list, the leaders, the reason and both gates. */
    data class Plan(
        /** Serve list, in order. Empty — serve nothing. */
        val serve: List<Int> = emptyList(),
        /** Best interstitial, or -1. */
        val interstitial: Int = -1,
        /** Second interstitial, or -1. */
        val secondInterstitial: Int = -1,
        /** Best rewarded, or -1. */
        val rewarded: Int = -1,
        /** Second rewarded, or -1. */
        val secondRewarded: Int = -1,
        val reason: Reason? = null,
        /** The swap gate's outcome. */
        val swapGate: Gate = Gate(),
        /** The chain gate's outcome. */
        val backToBackGate: Gate = Gate(),
    )

    /** The pure decision inputs. */
    data class Settings(
        /** The floor margin: a candidate clears when its revenue exceeds `(1 + threshold) × displacedCost`. */
        val bannerDisplacementPercentageThreshold: Double = 0.0,
        /** Weight of the interstitial leader's revenue in the swap gate. */
        val swapMultiplier: Double = 1.5,
        /** Weight of the leader's revenue in the chain gate. */
        val backToBackMultiplier: Double = 1.75,
        /** Cross-tier swap at all. */
        val swapEnabled: Boolean = false,
        /** Interstitial chains at the interstitial placement. */
        val backToBackEnabled: Boolean = false,
        /** Rewardeds as chain followers at the interstitial placement. */
        val backToBackRewardedEnabled: Boolean = false,
        /** Two interstitials chaining at a rewarded placement. */
        val rewardedTwoInterstitialsEnabled: Boolean = false,
        /** Chains headed by the rewarded leader at a rewarded placement. */
        val rewardedInChainEnabled: Boolean = false,
        /** Interstitials as followers in chains headed by the rewarded leader. */
        val rewardedChainInterstitialsEnabled: Boolean = true,
        /** Interstitial serving a rewarded placement at all. */
        val rewardedInterstitialEnabled: Boolean = true,
        /** The maximum serve-list length. */
        val maxChainLength: Int = 2,
    )
}
