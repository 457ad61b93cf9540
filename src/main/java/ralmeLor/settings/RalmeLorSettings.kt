/*
 * Holds one immutable set of test thresholds and timings, each with a default: which checks run,
 * minimum link speeds, test durations, current ranges, voltage limits per check, settings per port
 * and fan RPM bounds. Being a data class, it gets a copy() that can override any single field
 * while the others keep the defaults below.
 */
package ralmeLor.settings

import ralmeLor.checks.MPrimeHelper
import ralmeLor.common.NameId.PortId
import ralmeLor.progress.CheckType

/**
 * Default expressions run on every construction that omits them, so each new instance without
 * CriticalProcessorTemperature calls MPrimeHelper.GetProcessorCriticalTemperature() again, and
 * selectedChecks lists every CheckType in declaration order. In every CurrentMeasureSettings
 * default the second number is below the third, as with 400 and 600 for MC5V; the first number
 * matches the 5 or 12 in the field name and is 0 for the two system entries. In every PortSettings
 * default the first number is at least the second, as with USB1 at 150 and 85. Equality compares
 * all fields, maps included.
 */
data class RalmeLorSettings(
    val OctopusMode: Boolean = false,
    val selectedChecks: List<CheckType> = CheckType.values().toList(),
    val EthernetMinSpeed: Int = 9000,
    val MinTabletSpeed: Int = 30,
    val MinWifiAdapterSpeed: Double = 1.5,
    val StressTestDuration: Int = 5,
    val ReadWriteDuration: Int = 3,
    val octopusGeneralTimeout: Int = 5,
    val MC5V : CurrentMeasureSettings = CurrentMeasureSettings(5,400,600),
    val MC12V : CurrentMeasureSettings = CurrentMeasureSettings(12,450,650),

    val octopusMC5V_A : CurrentMeasureSettings = CurrentMeasureSettings(5,80,120),
    val octopusMC12V_A : CurrentMeasureSettings = CurrentMeasureSettings(12,80,120),

    val octopusMC5V_B : CurrentMeasureSettings = CurrentMeasureSettings(5,350,450),
    val octopusMC12V_B : CurrentMeasureSettings = CurrentMeasureSettings(12,350,450),

    val octopusMC5V_C : CurrentMeasureSettings = CurrentMeasureSettings(5,1100,1300),
    val octopusMC12V_C : CurrentMeasureSettings = CurrentMeasureSettings(12,1100,1300),

    val octopusVoltageSettings : Map<OctopusVoltageCheck , OctopusVoltageLimits> = mapOf(
        OctopusVoltageCheck.DSK5V to OctopusVoltageLimits(5.38,4.80,5.38,4.61,5.19,4.42),
        OctopusVoltageCheck.DSK12V to OctopusVoltageLimits(12.30,11.72,12.30,11.53,12.10,11.34),
        OctopusVoltageCheck.USB to OctopusVoltageLimits(5.19,4.80,5.19,4.61,5.00,4.42),
        OctopusVoltageCheck.IDE_USBC to OctopusVoltageLimits(20.0,19.21,20.0,19.02,20.0,18.64),
        OctopusVoltageCheck.PCI3_3V to OctopusVoltageLimits(3.65,3.07,3.65,3.07,3.46,2.88),
        OctopusVoltageCheck.PCI12V to OctopusVoltageLimits(12.3,11.72,12.3,11.53,12.3,11.34)
    ),

    val systemCurrentUnderLoad : CurrentMeasureSettings = CurrentMeasureSettings(0,3500,5500),
    val systemCurrentWithoutLoad : CurrentMeasureSettings = CurrentMeasureSettings(0,1500,2300),

    val CriticalProcessorTemperature : Int = MPrimeHelper.GetProcessorCriticalTemperature(),
    val ExtPciExpressBusGen : Int = 2,
    val ExtPciExpressBusWidth : Int = 4,
    val PortsSettings: Map<PortId, PortSettings> = hashMapOf(
        PortId.SATA1 to PortSettings(150,150),
        PortId.SATA2 to PortSettings(150,150),
        PortId.SATA3 to PortSettings(150,150),
        PortId.SATA4 to PortSettings(150,150),
        PortId.SATA5 to PortSettings(150,150),
        PortId.SATA6 to PortSettings(150,150),
        PortId.USB1 to PortSettings(150,85),
        PortId.USB2 to PortSettings(150,85),
        PortId.IDE to PortSettings(20,20),
        PortId.EXT to PortSettings(650,650),
        PortId.IDE25PATA to PortSettings(20,20),
        PortId.IDE35PATA to PortSettings(20,20),
        PortId.IDESATA to PortSettings(20,20),

        ),

    val showPower : Boolean = false,

    val fanLoadCTime : Int = 100,
    val fanWaitAfterC : Int = 1000,
    val IdleCaseFanRPMMin : Int = 4000,
    val IdleCaseFanRPMMax : Int = 5000,
    val UnderLoadCaseFanRPMMin : Int = 4000,
    val UnderLoadCaseFanRPMMax : Int = 6000,
    )
