package com.dalnonix.sensors.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilCalculatorsTest {

    @Test
    public void cadenciaPrimeraMuestraVueltaYParada() {
        UtilCalculatorCadence.reset();
        assertEquals(-1, UtilCalculatorCadence.calculateCadence(0, 10.0F, 100), 0);
        assertEquals(120, UtilCalculatorCadence.calculateCadence(1000, 11.0F, 102), 1e-6);
        // las vueltas pasan de 2^16 y el tiempo de 64 s: 2 vueltas en 1 s
        UtilCalculatorCadencePower.reset();
        UtilCalculatorCadencePower.calculateCadence(0, 63.5F, 65535);
        assertEquals(120, UtilCalculatorCadencePower.calculateCadence(1000, 0.5F, 1), 1e-6);
        // sin evento nuevo se mantiene, y pasa a 0 cuando la biela lleva parada
        assertEquals(120, UtilCalculatorCadencePower.calculateCadence(2000, 0.5F, 1), 1e-6);
        assertEquals(0, UtilCalculatorCadencePower.calculateCadence(5000, 0.5F, 1), 0);
    }

    @Test
    public void velocidadYDistanciaConVueltaYParada() {
        UtilCalculatorSpeedDistance.calculateSpeedDistance(0, 10.0F, 1000);
        UtilCalculatorSpeedDistance.calculateSpeedDistance(1000, 11.0F, 1005);
        assertEquals(10.48, UtilCalculatorSpeedDistance.getDistance(), 1e-6);
        assertEquals(37.728, UtilCalculatorSpeedDistance.getSpeed(), 1e-6);
        // sin evento nuevo no hay distancia y la velocidad se mantiene
        UtilCalculatorSpeedDistance.calculateSpeedDistance(2000, 11.0F, 1005);
        assertEquals(0, UtilCalculatorSpeedDistance.getDistance(), 0);
        assertEquals(37.728, UtilCalculatorSpeedDistance.getSpeed(), 1e-6);

        UtilCalculatorSpeedDistancePower.reset();
        UtilCalculatorSpeedDistancePower.calculateSpeedDistance(0, 63.0F, 0xFFFFFFFE);
        assertEquals(-1, UtilCalculatorSpeedDistancePower.getSpeed(), 0);
        // 5 vueltas pasando de 2^32, en 1 s pasando de 64 s
        UtilCalculatorSpeedDistancePower.calculateSpeedDistance(1000, 0.0F, 3);
        assertEquals(37.728, UtilCalculatorSpeedDistancePower.getSpeed(), 1e-6);
        UtilCalculatorSpeedDistancePower.calculateSpeedDistance(5000, 0.0F, 3);
        assertEquals(0, UtilCalculatorSpeedDistancePower.getSpeed(), 0);
    }
}
