/*
 * Holds upper and lower voltage limits for loads A, B and C and turns them into a closed range for
 * a given load.
 */
package ralmeLor.settings

import ralmeLor.octopus.OctoLoad

data class OctopusVoltageLimits
(
    val LoadA_Upper: Double,
    val LoadA_Lower: Double,
    val LoadB_Upper: Double,
    val LoadB_Lower: Double,
    val LoadC_Upper: Double,
    val LoadC_Lower: Double )
{
    companion object
    {
        // The short-circuit load has no voltage range
        fun RangeForLoad( limits : OctopusVoltageLimits, octoLoad : OctoLoad ) : ClosedFloatingPointRange<Double>? = with( limits ) {
            when ( octoLoad )
            {
                // Each range runs from the lower to the upper field; if a lower limit is above its
                // upper one, the range is empty and contains() is false for every voltage.
                OctoLoad.A -> LoadA_Lower..LoadA_Upper
                OctoLoad.B -> LoadB_Lower..LoadB_Upper
                OctoLoad.C -> LoadC_Lower..LoadC_Upper
                OctoLoad.SC -> null
            }
        }
    }
}
