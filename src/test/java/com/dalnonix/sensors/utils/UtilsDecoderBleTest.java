/*
 * Builds advertisement payloads by hand as length, type, value records and checks which service
 * UUIDs decodeDeviceAdvData reports present.
 */
package com.dalnonix.sensors.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.UUID;

public class UtilsDecoderBleTest {

    private static final UUID DFU_DALNONIX = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    /**
     * Its 16-bit field is 0xFE59 but the rest differs from the other UUIDs, so the first test
     * passes only if 16-bit entries match on that number alone.
     */
    private static final UUID DFU_SEGURO = UUID.fromString("0000FE59-1212-efde-1523-785feabcd123");
    private static final UUID POTENCIA = UUID.fromString("00001818-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG_TRAINER = UUID.fromString("f03eee01-4910-473c-be46-960948c2f59c");

    @Test
    public void idsDe16BitsSeComparanPorNumero() {
        // flags, lista incompleta de 16 bits {0x0002, 0xFE59}, y relleno de ceros
        byte[] anuncio = {0x02, 0x01, 0x06, 0x05, 0x02, 0x02, 0x00, 0x59, (byte) 0xFE, 0, 0, 0};

        assertTrue(UtilsDecoderBle.decodeDeviceAdvData(anuncio, DFU_DALNONIX));
        assertTrue(UtilsDecoderBle.decodeDeviceAdvData(anuncio, DFU_SEGURO));
        assertFalse(UtilsDecoderBle.decodeDeviceAdvData(anuncio, POTENCIA));
    }

    @Test
    public void listaDe128Bits() {
        byte[] anuncio = new byte[2 + 16 + 4];
        // Length counts the type byte plus 16 UUID bytes: 1 + 16 = 17.
        anuncio[0] = 17;
        anuncio[1] = 0x07;
        long lsb = CONFIG_TRAINER.getLeastSignificantBits();
        long msb = CONFIG_TRAINER.getMostSignificantBits();
        // Bytes go least significant first: the low long fills bytes 2 to 9, the high long bytes
        // 10 to 17.
        for (int i = 0; i < 8; i++) {
            anuncio[2 + i] = (byte) (lsb >>> (8 * i));
            anuncio[10 + i] = (byte) (msb >>> (8 * i));
        }
        // detras, una lista de 16 bits con 0x1818
        anuncio[18] = 0x03;
        // Length 3 is the type byte plus one two-byte entry.
        anuncio[19] = 0x03;
        anuncio[20] = 0x18;
        anuncio[21] = 0x18;

        assertTrue(UtilsDecoderBle.decodeDeviceAdvData(anuncio, CONFIG_TRAINER));
        assertTrue(UtilsDecoderBle.decodeDeviceAdvData(anuncio, POTENCIA));
        assertFalse(UtilsDecoderBle.decodeDeviceAdvData(anuncio, DFU_DALNONIX));
    }
}
