/*
 * Ranks the cached ads for one request and returns a plan naming which of them to serve. decide
 * builds one Verdict per Candidate, aligned by index, covering capability, the displacement check,
 * chain membership and a score of revenue times duration decay. It then reduces the eligible
 * candidates to one champion and enumerates every allowed combination of chain members, from size
 * 2 up to maxChainLength, keeping the best one. Both searches use the same strict comparator, so
 * on a tie the entry found first stays. The chain is served only when it beats the champion or
 * when there is no champion. The object keeps no state between calls.
 */
package adsmanager.core.mediation.strategies

import adsmanager.core.configuration.DurationDecayShape
import kotlin.math.exp

/**
 * The mediation strategy: pick the ad that *maximizes expected revenue per unit of
 * session-pacing cost*, within a per-request capability floor.
 *
 * It answers ONE question — *which cached ad do we serve?* The capability floor (with
 * its swap toggle) and the displacement check gate the candidates, and within them the
 * ordering is a pure scoring argmax.
 *
 * **Capability floor.** A cached ad is capable when its kind matches the request, or,
 * once [Toggles.swap] is on, when it is not barred from a non-rewarded request. On a
 * non-rewarded request a capable ad is eligible only when its revenue beats its
 * [Candidate.displacedCost] by [Params.bannerDisplacementPercentageThreshold].
 *
 * **Ranking (argmax).** Among eligible candidates pick the highest RPS — expected
 * revenue per reported second of pacing cost,
 *   RPS(j) = revenue_j × decay(durationSeconds_j),
 * where `durationSeconds` is the ad's reported pacing cost and `decay` follows the
 * configured [Params.decayShape] — e.g. `exp(-ln2 × duration / halfLife)`
 * (exponential), or `halfLife / (halfLife + duration)` (hyperbolic). A longer ad
 * decays more and must beat the others' revenue to win. Exact ties fall to the
 * shorter playtime, then the higher revenue.
 *
 * **Chains.** Combinations of 2 up to [Params.maxChainLength] chain-eligible ads, as
 * allowed by [Toggles], are scored as their summed revenue decayed over their summed
 * duration plus [Params.backToBackExtraAdTimePenaltySeconds] per extra ad. The best
 * chain is served instead of the best single when it beats it.
 *
 * When nothing is eligible, [Plan.serve] comes back empty and [Plan.reason] tells why.
 */
object DurationAdjustedRule {

    /**
     * This is ln 2, so exp(-LN2 × d / h) equals 2^(-d/h) and halves every h seconds. For example,
     * 44s at the default 44s half-life gives 0.5, and 88s gives 0.25.
     */
    private const val LN2 = 0.693147180559945309417232121458

    /** One cached ad as seen by a request. */
    data class Candidate(
        val rewarded: Boolean,
        val revenue: Double,
        val durationSeconds: Double,
        val displacedCost: Double,
        /** on a non-rewarded request, keeps this ad out of swaps and chains. */
        val barred: Boolean = false,
        /** keeps this ad out of chain composition. */
        val chainBlocked: Boolean = false,
    )

    /** The output: which ads are served, why, and the per-candidate verdicts, plus the champion and best chain for diagnostics. */
    data class Plan(
        val serve: List<Int>,
        val reason: Reason,
        val verdicts: List<Verdict>,
        val champion: Int?,
        /**
         * The best chain found, or null when no allowed combination was scored. It is
         * served only when it beats the champion.
         */
        val bundle: Chain?,
        /** chains scored this request. */
        val chainsEvaluated: Int,
    )

    /**
     * Why [Plan.serve] came back the way it did. [token] is the lowercase label of the
     * reason.
     */
    enum class Reason(val token: String) {
        /**
         * FLOOR is returned when the cache has a capable ad but nothing was served. A rewarded
         * request makes every capable ad live, so FLOOR can only come from a non-rewarded request
         * with no eligible ad and no allowed chain.
         */
        ARGMAX("argmax"),
        FLOOR("floor"),
        NO_CAPABLE("no_capable"),
        EMPTY_CACHE("empty_cache"),
    }

    /** A candidate's read for one request. */
    data class Verdict(
        val score: Double,
        val capable: Boolean,
        val eligible: Boolean,
        /** the candidate may take part in a multi-ad chain this request. */
        val inChain: Boolean,
    )

    /**
     * A multi-ad bundle considered by composition. [ads] are ordered best single
     * first. [score] applies the duration decay to the *summed* bundle duration,
     * including [Params.backToBackExtraAdTimePenaltySeconds] per extra ad, and
     * multiplies it with the summed revenue.
     */
    data class Chain(val ads: List<Int>, val score: Double)

    /** The per-request toggles: the cross-kind swap and which kind mixes may chain. */
    data class Toggles(
        val swap: Boolean = false,
        val intInt: Boolean = false,
        val intRv: Boolean = false,
        val rvRv: Boolean = false,
    )

    /**
     * The RPS parameters. [exponentialHalfLifeSeconds] defaults to 44s. [decayShape]
     * defaults to [DurationDecayShape.EXPONENTIAL]; set [DurationDecayShape.HYPERBOLIC]
     * to use [hyperbolicHalfLifeSeconds] instead. Pass a non-positive
     * [exponentialHalfLifeSeconds] or [hyperbolicHalfLifeSeconds] to collapse decay to 1
     * (cost drops out; ranking becomes pure highest-revenue, ties to the shorter
     * playtime).
     */
    data class Params(
        val exponentialHalfLifeSeconds: Double = 44.0,
        val decayShape: DurationDecayShape = DurationDecayShape.EXPONENTIAL,
        val hyperbolicHalfLifeSeconds: Double = 23.0,
        /**
         * The fixed extra ad time charged when a bundle has more than one ad, i.e.
         * per back-to-back ad after the first: `chainExtra = extra × (adCount - 1)`,
         * so a 2-long = `1×`, a 3-long = `2×` multiples. Added into the bundle's
         * summed duration for the RPS decay.
         */
        val backToBackExtraAdTimePenaltySeconds: Double = 0.0,
        /**
         * The displacement threshold, as a fraction; on a non-rewarded request a
         * candidate counts only when its revenue exceeds its displaced cost by this
         * much.
         */
        val bannerDisplacementPercentageThreshold: Double = 0.0,
        /** the longest chain scored; `2` = single ads or pairs. */
        val maxChainLength: Int = 2,
    )

    /**
     * The cache index is the identity of an ad throughout. Plan.serve, champion, Chain.ads and
     * verdicts all refer to positions in cache, so the caller must keep the list order fixed while
     * it reads the plan.
     */
    fun decide(
        cache: List<Candidate>,
        rewarded: Boolean,
        toggles: Toggles,
        params: Params,
    ): Plan {
        /**
         * Exactly one verdict is made per cache entry, in the same order. That is why verdicts[i]
         * and cache[i] are read together later on.
         */
        val verdicts = cache.map { c ->
            val sameKind = c.rewarded == rewarded
            // A barred ad only counts against non-rewarded requests.
            val displayable = rewarded || !c.barred
            // The single floor: same kind, or the other kind once the swap is on.
            val capable = sameKind || (toggles.swap && displayable)
            // On a non-rewarded request the candidate's revenue must beat its displaced
            // cost by the threshold; rewarded requests charge nothing.
            val live = if (rewarded) true else c.revenue > c.displacedCost * (params.bannerDisplacementPercentageThreshold + 1.0)
            // The check is strict. With a threshold of 0.2 and a displacedCost of 5, revenue must
            // exceed 6.0, so exactly 6.0 fails. With a displacedCost of 0, any positive revenue
            // passes.
            val eligible = capable && live

            // Example with the exponential 44s half-life: revenue 10 over 44s scores 5.0, while
            // revenue 6 over 15s scores 6 × 0.7895 ≈ 4.74. The longer, richer ad wins here.
            Verdict(
                // RPS: revenue × duration decay → expected revenue per reported second.
                score = c.revenue * decay(params, c.durationSeconds),
                capable = capable,
                eligible = eligible,
                inChain = displayable && !c.chainBlocked && live,
            )
        }

        // The champion: the eligible candidate with the highest RPS. The comparator is
        // (RPS desc, duration asc, revenue desc) and strict, so on a full tie the
        // incumbent with the lowest index stays.
        val eligible = cache.indices.filter { verdicts[it].eligible }
        /**
         * reduceOrNull takes the first eligible index as the incumbent and returns null when
         * nothing is eligible. A later index replaces it only when beats is strictly true.
         */
        val int = eligible.asSequence().reduceOrNull { best, i ->
            if (beats(
                    score = verdicts[i].score,
                    durationSeconds = cache[i].durationSeconds,
                    revenue = cache[i].revenue,
                    bestScore = verdicts[best].score,
                    bestDurationSeconds = cache[best].durationSeconds,
                    bestRevenue = cache[best].revenue,
                )
            ) {
                i
            } else {
                best
            }
        }

        // Chain uses the same strict comparator as single ranking, but against a separate
        // chain champion. Chain totals carry both summed revenue/duration and the decayed
        // RPS score, so exact score ties keep the shortest playtime and then the highest
        // revenue.
        val chainEligible = cache.indices.filter { verdicts[it].inChain }
        /**
         * chainRevenue and chainDurationSeconds mirror the current chain. They are needed because
         * Chain stores only ads and score, yet the tie-breaks compare summed duration and revenue.
         */
        var chain: Chain? = null
        var chainRevenue = 0.0
        var chainDurationSeconds = 0.0
        var chainsEvaluated = 0
        /**
         * When maxChainLength is below 2 the range is empty. No chain is then scored, and
         * chainsEvaluated stays 0.
         */
        for (size in 2..params.maxChainLength) {
            // inChain does not depend on capable or on the swap toggle. Which kind mixes may chain
            // is decided only by allowed, through Toggles.
            for (combo in combinations(chainEligible, size)) {
                if (!allowed(toggles, cache, combo)) continue
                // Only combinations allowed by the toggles are counted. Skipped mixes do not add
                // to chainsEvaluated.
                chainsEvaluated++
                val totalDurationSeconds = combo.sumOf { cache[it].durationSeconds }
                val totalRevenue = combo.sumOf { cache[it].revenue }
                // Example: a pair of ads with revenue 4 over 10s and revenue 3 over 20s, with a 5s
                // penalty, is decayed over 35s. At a 44s half-life that gives 7 × 0.5762 ≈ 4.03,
                // which beats the 4-revenue single at 4 × 0.8543 ≈ 3.42.
                val chainPenalty = params.backToBackExtraAdTimePenaltySeconds * (combo.size - 1)
                val chainScore = totalRevenue *
                    decay(params, totalDurationSeconds + chainPenalty)
                // The tie-break uses the summed duration without the penalty, so two chains with
                // equal scores are compared on raw playtime.
                if (chain == null ||
                    beats(
                        score = chainScore,
                        durationSeconds = totalDurationSeconds,
                        revenue = totalRevenue,
                        bestScore = chain.score,
                        bestDurationSeconds = chainDurationSeconds,
                        bestRevenue = chainRevenue,
                    )
                ) {
                    // Chain ads are ordered best single first.
                    val order = { left: Int, right: Int ->
                        when {
                            // This ordering uses each ad's own score, with the same strict
                            // tie-breaks, not its share of the chain total.
                            singleBeats(verdicts, cache, left, right) -> -1
                            singleBeats(verdicts, cache, right, left) -> 1
                            else -> 0
                        }
                    }
                    // sortedWith is stable, so ads that tie on every key keep the order in which
                    // combinations produced them. The ads are sorted only when a new best chain is
                    // recorded.
                    chain = Chain(combo.sortedWith { left, right -> order(left, right) }, chainScore)
                    chainDurationSeconds = totalDurationSeconds
                    chainRevenue = totalRevenue
                }
            }
        }

        /**
         * The chain is compared to the champion on summed duration and revenue. When no champion
         * exists, any scored chain is served, and the reason is still ARGMAX. For an empty result
         * the reason is checked in this order: empty cache first, then no capable ad, then FLOOR.
         */
        val bestChain = chain?.takeIf { candidate ->
            int == null || beats(
                score = candidate.score,
                durationSeconds = chainDurationSeconds,
                revenue = chainRevenue,
                bestScore = verdicts[int].score,
                bestDurationSeconds = cache[int].durationSeconds,
                bestRevenue = cache[int].revenue,
            )
        }
        // Serve the best chain when it beats the champion, else the champion alone.
        val serve = bestChain?.ads ?: int?.let(::listOf) ?: return Plan(
            serve = emptyList(),
            reason = if (cache.isEmpty()) Reason.EMPTY_CACHE else if (verdicts.none { it.capable }) Reason.NO_CAPABLE else Reason.FLOOR,
            verdicts = verdicts,
            champion = null,
            bundle = null,
            chainsEvaluated = chainsEvaluated,
        )
        /**
         * bundle reports the best chain even when the champion was served instead, so that
         * diagnostics can show how far the chain fell short.
         */
        return Plan(
            serve = serve,
            reason = Reason.ARGMAX,
            verdicts = verdicts,
            champion = int,
            bundle = chain,
            chainsEvaluated = chainsEvaluated,
        )
    }

    /**
     * Builds the combinations recursively: first those without the head, then those with the head
     * appended last. For [0,1,2] with size 2 this yields [[2,1],[2,0],[1,0]]. Combinations with
     * higher indices therefore come first, and they win exact chain ties.
     */
    private fun combinations(indices: List<Int>, size: Int): List<List<Int>> = when {
        size == 0 -> listOf(emptyList())
        // This stops the recursion once too few indices remain to fill the size, so no partial
        // combination is ever returned.
        indices.size < size -> emptyList()
        else -> {
            val head = indices.first()
            val tail = indices.drop(1)
            combinations(tail, size) + combinations(tail, size - 1).map { it + head }
        }
    }

    /**
     * Counts the rewarded ads in the combination to classify it. Combinations always hold at least
     * 2 ads, so "none rewarded" and "all rewarded" can never be the same case.
     */
    private fun allowed(
        toggles: Toggles,
        cache: List<Candidate>,
        combo: List<Int>,
    ): Boolean = when (combo.count { cache[it].rewarded }) {
        // All of the ads are non-rewarded.
        0 -> toggles.intInt
        // All of the ads are rewarded; any other count is a mix of both kinds.
        combo.size -> toggles.rvRv
        else -> toggles.intRv
    }

    /** The duration decay factor for the configured shape; a non-positive half-life disables decay. */
    private fun decay(params: Params, durationSeconds: Double): Double =
        if (params.decayShape == DurationDecayShape.HYPERBOLIC) {
            // Hyperbolic decay reaches 0.5 at one half-life and 1/3 at two. With 23s, an ad of 46s
            // gets 23 / 69 ≈ 0.333, a slower fall than the exponential shape.
            if (params.hyperbolicHalfLifeSeconds <= 0.0) 1.0 else params.hyperbolicHalfLifeSeconds / (params.hyperbolicHalfLifeSeconds + durationSeconds)
        } else {
            // Any shape other than HYPERBOLIC takes this branch. A non-positive half-life returns
            // 1, so the score becomes the raw revenue.
            if (params.exponentialHalfLifeSeconds <= 0.0) 1.0 else exp(-LN2 * durationSeconds / params.exponentialHalfLifeSeconds)
        }

    /**
     * Shared strict comparator for single-ad and chain-total scoring. Higher decayed
     * score wins; exact score ties prefer shorter playtime and then higher revenue.
     * Equal scores, durations, and revenues therefore beat nothing, which preserves
     * lowest-index tie-breaking at the call sites.
     */
    private fun beats(
        score: Double,
        durationSeconds: Double,
        revenue: Double,
        bestScore: Double,
        bestDurationSeconds: Double,
        bestRevenue: Double,
    ) = score > bestScore ||
        score == bestScore &&
        (durationSeconds < bestDurationSeconds || durationSeconds == bestDurationSeconds && revenue > bestRevenue)

    /** A single candidate's beat-the-incumbent test. */
    private fun singleBeats(
        verdicts: List<Verdict>,
        cache: List<Candidate>,
        candidate: Int,
        incumbent: Int,
    ) = beats(
        score = verdicts[candidate].score,
        durationSeconds = cache[candidate].durationSeconds,
        revenue = cache[candidate].revenue,
        bestScore = verdicts[incumbent].score,
        bestDurationSeconds = cache[incumbent].durationSeconds,
        bestRevenue = cache[incumbent].revenue,
    )
}
