package com.dalnonix.sensors.utils;

import java.util.UUID;

/**
 * Decodificador de los datos de anuncio BLE (scan record).
 */
public class UtilsDecoderBle {

	/**
	 * Indica si el anuncio lista el servicio indicado.
	 *
	 * Recorre las estructuras AD [longitud][tipo][datos...] hasta una longitud 0 o el final
	 * (el scan record viene relleno de ceros). Las listas de 16 bits (0x02/0x03) se comparan
	 * por numero con el id corto del servicio (bits 32-47 del UUID), sin mirar el resto del
	 * UUID, asi 0x0002 y 0xFE59 coinciden aunque el UUID no sea de la base SIG. Las de 32 bits
	 * (0x04/0x05) con los 32 bits altos y las de 128 bits (0x06/0x07) con el UUID completo.
	 * Todos los ids vienen en little-endian.
	 * @param scanRecord
	 * @param service
	 * @return
	 */
	public static boolean decodeDeviceAdvData(byte[] scanRecord, UUID service) {

		if (scanRecord == null || service == null) {
			return false;
		}

		long msb = service.getMostSignificantBits();
		int id16 = (int) ((msb >>> 32) & 0xFFFF);
		long id32 = (msb >>> 32) & 0xFFFFFFFFL;

		int pos = 0;
		while (pos < scanRecord.length) {
			int longitud = scanRecord[pos] & 0xFF;
			if (longitud == 0 || pos + 1 >= scanRecord.length) {
				break;
			}
			int tipo = scanRecord[pos + 1] & 0xFF;
			int inicio = pos + 2;
			int fin = Math.min(pos + 1 + longitud, scanRecord.length);

			switch (tipo) {
				//lista de servicios de 16 bits
				case 0x02:
				case 0x03:
					for (int i = inicio; i + 1 < fin; i += 2) {
						int id = (scanRecord[i] & 0xFF) | ((scanRecord[i + 1] & 0xFF) << 8);
						if (id == id16) {
							return true;
						}
					}
					break;

				//lista de servicios de 32 bits
				case 0x04:
				case 0x05:
					for (int i = inicio; i + 3 < fin; i += 4) {
						long id = (scanRecord[i] & 0xFFL) | ((scanRecord[i + 1] & 0xFFL) << 8)
								| ((scanRecord[i + 2] & 0xFFL) << 16) | ((scanRecord[i + 3] & 0xFFL) << 24);
						if (id == id32) {
							return true;
						}
					}
					break;

				//lista de servicios de 128 bits
				case 0x06:
				case 0x07:
					for (int i = inicio; i + 15 < fin; i += 16) {
						long lsbLeido = 0;
						long msbLeido = 0;
						for (int j = 7; j >= 0; j--) {
							lsbLeido = (lsbLeido << 8) | (scanRecord[i + j] & 0xFFL);
							msbLeido = (msbLeido << 8) | (scanRecord[i + 8 + j] & 0xFFL);
						}
						if (service.equals(new UUID(msbLeido, lsbLeido))) {
							return true;
						}
					}
					break;
			}

			pos += longitud + 1;
		}

		return false;
	}
}
