package com.fenvidor.solucionesmedicas

import java.time.LocalDate

/** Una antropometría por día, promediando los pesos válidos ese día. */
fun weightMeasurements(entries: List<Pair<LocalDate, Double>>): List<Pair<LocalDate, Double>> =
    entries.filter { it.second.isFinite() && it.second > 0 }
        .groupBy { it.first }
        .toSortedMap()
        .map { (d, vs) -> d to vs.map { it.second }.average() }
