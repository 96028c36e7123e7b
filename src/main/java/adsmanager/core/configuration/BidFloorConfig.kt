package adsmanager.core.configuration

import kotlinx.serialization.Serializable

/**
 * The bid floor: off, or the DYNAMIC (gain, decay per retry) or CORRIDORS algorithm over a base
 * eCPM, raised to the player's own eCPM floor. Java callers use the [JvmOverloads] constructors.
 */
@Serializable
data class BidFloorConfig @JvmOverloads constructor(
    val enabled: Boolean = false,
    val algorithm: BidFloorAlgorithm = BidFloorAlgorithm.DYNAMIC,
    val baseEcpmCalculation: BaseEcpmCalculation = BaseEcpmCalculation.AUTO,
    val corridorsBidFloorConfig: CorridorsBidFloorConfig = CorridorsBidFloorConfig(),
    val dynamicBidFloorConfig: DynamicBidFloorConfig = DynamicBidFloorConfig(),
    val allowZeroBidFloor: Boolean = false,
    val defaultBaseEcpmConfig: DefaultBaseEcpmConfig = DefaultBaseEcpmConfig(),
    /** Keeps the floor after a load that failed on the connection, which says nothing of price. */
    val preserveBidFloorOnConnectionError: Boolean = false,
    val ecpmUserFloorConfig: EcpmUserFloorConfig = EcpmUserFloorConfig(),
)
