/*
 * Stores and reads user records in the SQLite table dalnonix_usuarios through 38 fixed SQL strings
 * and one cursor-to-bean mapper. Writes go through guardarUsuario, which first asks existeUsuario
 * whether the username is present and then runs either the UPDATE or the INSERT. The three row
 * lookups share construyeUsuario, so their SELECT lists must keep the same column order. Each
 * public method opens read or write access from DAOGeneral, closes it in a finally block only if
 * the open returned, and reports failure by logging and returning "0", null or the default flag
 * instead of throwing.
 */
package com.dalnonix.registrousuarios.data.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dalnonix.registrousuarios.bean.DalnonixUser;
import com.dalnonix.registrousuarios.data.dao.DAOGeneral;
import com.dalnonix.registrousuarios.data.dao.HelperDAODalnonix;
import com.dalnonix.registrousuarios.data.dao.intefaces.DAOUsuarios;

/**
 * DAO de la base de datos de usuarios
 *
 * @see {@link DAOGeneral}. . L&oacute;gica de los DAOs conectados a esta base de datos
 *
 * @see {@link com.dalnonix.registrousuarios.data.dao.intefaces.DAOUsuarios}. Interfaz del DAO
 *
 */
public class DAOUsuariosImpl extends DAOGeneral implements DAOUsuarios {

    // CONSULTA DE BORRADO DE USUARIOS
    private static final String CONSULTA_BORRAR_USUARIO = "DELETE FROM dalnonix_usuarios WHERE id = ?";

    // CONSULTA DE ELIMINAR TODOS LOS USUARIOS
    private static final String CONSULTA_BORRAR_USUARIOS = "DELETE FROM dalnonix_usuarios";

    //CONSULTA PARA EDITAR UN USUARIO
    private static final String CONSULTA_EDITAR_USUARIO = "UPDATE dalnonix_usuarios SET  tokenAccess = ?,  " +
            "tokenRefresh = ?, tokenId = ?, sessionState = ?, tokenType = ?, username = ?, firstName = ?, " +
            "surname = ?, nickname = ?, language = ?, dateOfBirth = ?,  mobile = ?, timeZone = ?, region = ?, " +
            "postCode = ?, city = ?, country = ?, gender = ?, height = ?, weight = ?, level = ?, maxHr = ?,  " +
            "meanHr = ?, minHr = ?, preferredSport = ?, points = ?, risksAccepted = ?, urlRequest = ?, " +
            "userOrigin = ?, ftp = ?,  virtualFtp = ?, logged = ?, registerEnded = ?, hrZones = ?, " +
            "powerZones = ?, roles = ?, avatarUrl = ? WHERE  id = ?";

    // CONSULTA PARA VERIFICAR SI UN USUARIO EXISTE EN LA TABLA
    private static final String CONSULTA_EXISTE_USUARIO = "SELECT username FROM dalnonix_usuarios WHERE username = ?";

    // CONSULTA QUE INSERTA UN USUARIO A LA BASE DE DATOS
    private static final String CONSULTA_INSERTAR_USUARIO = "INSERT INTO dalnonix_usuarios (tokenAccess,  " +
            "tokenRefresh, tokenId, sessionState, tokenType, id, username, firstName, surname, nickname, " +
            "language, dateOfBirth, mobile, timeZone, region, postCode, city, country, gender,height, weight, " +
            "level, maxHr, meanHr, minHr, preferredSport, points, risksAccepted, urlRequest, userOrigin, " +
            "ftp,virtualFtp, logged, registerEnded, hrZones, powerZones, roles, avatarUrl" +
            ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?," +
            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    //CONSULTA PARA OBTENER LOS DATOS DE UN USUARIO
    private static final String CONSULTA_OBTENER_USUARIO = "SELECT tokenAccess,  tokenRefresh, tokenId, " +
            "sessionState, tokenType, id, username, firstName, surname, nickname, language, dateOfBirth, " +
            "mobile, timeZone, region, postCode, city, country, gender,height, weight, level, maxHr, meanHr, " +
            "minHr, preferredSport, points, risksAccepted, urlRequest, userOrigin, ftp,virtualFtp, logged, " +
            "registerEnded, hrZones, powerZones, roles, avatarUrl" +
            " FROM dalnonix_usuarios WHERE username = ?";

    //CONSULTA PARA OBTENER EL USUARIO LOGADO
    private static final String CONSULTA_OBTENER_USUARIO_LOGADO = "SELECT tokenAccess,  tokenRefresh, tokenId, " +
            "sessionState, tokenType, id, username, firstName, surname, nickname, language, dateOfBirth, " +
            "mobile, timeZone, region, postCode, city, country, gender,height, weight, level, maxHr, meanHr, " +
            "minHr, preferredSport, points, risksAccepted, urlRequest, userOrigin, ftp,virtualFtp, logged, " +
            "registerEnded, hrZones, powerZones, roles, avatarUrl FROM dalnonix_usuarios" +
            " WHERE logged = 1";

    //CONSULTA PARA OBTENER LOS DATOS DELUSUARIO QUE NO HA TERMINADO DE REGISTRARSE
    private static final String CONSULTA_OBTENER_USUARIO_REGISTRO_NO_TERMINADO = "SELECT " +
            "tokenAccess,  tokenRefresh, tokenId, sessionState, tokenType, id, username, firstName, " +
            "surname, nickname, language, dateOfBirth, mobile, timeZone, region, postCode, city, country, " +
            "gender,height, weight, level, maxHr, meanHr, minHr, preferredSport, points, risksAccepted, " +
            "urlRequest, userOrigin, ftp,virtualFtp, logged, registerEnded, hrZones, powerZones, roles, " +
            "avatarUrl FROM dalnonix_usuarios WHERE registerEnded = 0";

    /**
     *
     * MÉTODO QUE CONSTRUYE UN BEAN USUARIO
     *
     * @param cursor cursor posicionado en la fila del usuario
     * @return un bean usuario con todos sus datos
     */
    private DalnonixUser construyeUsuario(final Cursor cursor) {

        // Reads by column position, not by name, so it only works for cursors whose SELECT lists
        // the 38 columns in the order used by the three lookup queries, tokenAccess at 0 through
        // avatarUrl at 37.
        DalnonixUser usuario = new DalnonixUser();

        usuario.setTokenAccess(cursor.getString(0));
        usuario.setTokenRefresh(cursor.getString(1));
        usuario.setTokenId(cursor.getString(2));
        usuario.setSessionState(cursor.getString(3));
        usuario.setTokenType(cursor.getString(4));
        usuario.setId(cursor.getString(5));
        usuario.setUsername(cursor.getString(6));
        usuario.setFirstName(cursor.getString(7));
        usuario.setSurname(cursor.getString(8));
        usuario.setNickname(cursor.getString(9));
        usuario.setLanguage(cursor.getString(10));
        usuario.setDateOfBirth(cursor.getString(11));
        usuario.setMobile(cursor.getString(12));
        usuario.setTimeZone(cursor.getString(13));
        usuario.setRegion(cursor.getString(14));
        usuario.setPostCode(cursor.getString(15));
        usuario.setCity(cursor.getString(16));
        usuario.setCountry(cursor.getString(17));
        usuario.setGender(cursor.getString(18));
        // Height, weight and points are read as ints; guardarUsuario writes them as decimal
        // strings, such as "180" for a height of 180.
        usuario.setHeight(cursor.getInt(19));
        usuario.setWeight(cursor.getInt(20));
        usuario.setLevel(cursor.getString(21));
        // The heart-rate values and the two ftp values are read as doubles, the mirror of the
        // Double.toString values guardarUsuario binds, such as "190.0".
        usuario.setMaxHr(cursor.getDouble(22));
        usuario.setMeanHr(cursor.getDouble(23));
        usuario.setMinHr(cursor.getDouble(24));
        usuario.setPreferredSport(cursor.getString(25));
        usuario.setPoints(cursor.getInt(26));
        // Flags are stored as 1 or 0. Only exactly 1 reads as true, so 0, NULL or any other number
        // gives false.
        usuario.setRisksAccepted(cursor.getInt(27) == 1);
        usuario.setUrl(cursor.getString(28));
        usuario.setUserOrigin(cursor.getString(29));
        usuario.setFtp(cursor.getDouble(30));
        usuario.setVirtualFtp(cursor.getDouble(31));
        usuario.setLogged(cursor.getInt(32) == 1);
        usuario.setRegisterEnded(cursor.getInt(33) == 1);
        // The zone and role lists are kept as raw JSON array text. They are passed to the bean
        // unparsed.
        usuario.setHrZonesJsonArray(cursor.getString(34));
        usuario.setPowerZonesJsonArray(cursor.getString(35));
        usuario.setRolesJsonArray(cursor.getString(36));
        usuario.setAvatarUrl(cursor.getString(37));

        return usuario;
    }

    /**
     * CONSTRUCTOR
     * @param context Contexto de la aplicación
     */
    public DAOUsuariosImpl(final Context context) {
        // Each DAO instance creates its own HelperDAODalnonix for the given context.
        super(context, new HelperDAODalnonix(context));
    }

    /**
     * Returns "1" on success and "0" when any step throws. The username decides between update and
     * insert, but the UPDATE matches its row by id, so a stored row whose username matches and
     * whose id differs from usuario.getId() is left unchanged.
     */
    @Override
    public String guardarUsuario(final DalnonixUser usuario) {

        SQLiteDatabase db = null;

        try {
            // Both branches fill all 38 slots. The order differs: the UPDATE has 37 SET
            // placeholders followed by the id in the WHERE clause, while the INSERT puts id sixth.
            String[] args = new String[38];

            // existeUsuario opens and closes its own read access before any write access is opened
            // here. If that check fails with an exception it reports true, so this branch then
            // attempts an UPDATE.
            if (existeUsuario(usuario.getUsername())) {
                db = abrirAccesoEscritura();

                // Slots 0 to 36 follow the SET order of CONSULTA_EDITAR_USUARIO, which skips id.
                // Moving or adding a column means changing the SQL string, this list and the
                // insert list together.
                args[0] = usuario.getTokenAccess();
                args[1] = usuario.getTokenRefresh();
                args[2] = usuario.getTokenId();
                args[3] = usuario.getSessionState();
                args[4] = usuario.getTokenType();
                args[5] = usuario.getUsername();
                args[6] = usuario.getFirstName();
                args[7] = usuario.getSurname();
                args[8] = usuario.getNickname();
                args[9] = usuario.getLanguage();
                args[10] = usuario.getDateOfBirth();
                args[11] = usuario.getMobile();
                args[12] = usuario.getTimeZone();
                args[13] = usuario.getRegion();
                args[14] = usuario.getPostCode();
                args[15] = usuario.getCity();
                args[16] = usuario.getCountry();
                args[17] = usuario.getGender();
                args[18] = Integer.toString(usuario.getHeight());
                args[19] = Integer.toString(usuario.getWeight());
                args[20] = usuario.getLevel();
                args[21] = Double.toString(usuario.getMaxHr());
                args[22] = Double.toString(usuario.getMeanHr());
                args[23] = Double.toString(usuario.getMinHr());
                args[24] = usuario.getPreferredSport();
                args[25] = Integer.toString(usuario.getPoints());
                args[26] = usuario.isRisksAccepted() ? "1" : "0";
                args[27] = usuario.getUrl();
                args[28] = usuario.getUserOrigin();
                args[29] = Double.toString(usuario.getFtp());
                args[30] = Double.toString(usuario.getVirtualFtp());
                args[31] = usuario.isLogged() ? "1" : "0";
                args[32] = usuario.isRegisterEnded() ? "1" : "0";
                args[33] = usuario.getHrZonesJsonArray();
                args[34] = usuario.getPowerZonesJsonArray();
                args[35] = usuario.getRolesJsonArray();
                args[36] = usuario.getAvatarUrl();
                // The id goes last because it fills the WHERE id = ? placeholder, not a SET
                // column.
                args[37] = usuario.getId();

                // execSQL binds every value as an object from the String array, so numbers and
                // flags arrive as text such as "72.5" or "1".
                db.execSQL(CONSULTA_EDITAR_USUARIO, args);

            } else {

                // For a new username, the arguments follow the column list of
                // CONSULTA_INSERTAR_USUARIO, in which id comes right after tokenType.
                db = abrirAccesoEscritura();

                args[0] = usuario.getTokenAccess();
                args[1] = usuario.getTokenRefresh();
                args[2] = usuario.getTokenId();
                args[3] = usuario.getSessionState();
                args[4] = usuario.getTokenType();
                // From here on each index is one higher than in the update branch, because id
                // takes slot 5; for example, username is args[5] in the update and args[6] here.
                args[5] = usuario.getId();
                args[6] = usuario.getUsername();
                args[7] = usuario.getFirstName();
                args[8] = usuario.getSurname();
                args[9] = usuario.getNickname();
                args[10] = usuario.getLanguage();
                args[11] = usuario.getDateOfBirth();
                args[12] = usuario.getMobile();
                args[13] = usuario.getTimeZone();
                args[14] = usuario.getRegion();
                args[15] = usuario.getPostCode();
                args[16] = usuario.getCity();
                args[17] = usuario.getCountry();
                args[18] = usuario.getGender();
                args[19] = Integer.toString(usuario.getHeight());
                args[20] = Integer.toString(usuario.getWeight());
                args[21] = usuario.getLevel();
                args[22] = Double.toString(usuario.getMaxHr());
                args[23] = Double.toString(usuario.getMeanHr());
                args[24] = Double.toString(usuario.getMinHr());
                args[25] = usuario.getPreferredSport();
                args[26] = Integer.toString(usuario.getPoints());
                args[27] = usuario.isRisksAccepted() ? "1" : "0";
                args[28] = usuario.getUrl();
                args[29] = usuario.getUserOrigin();
                args[30] = Double.toString(usuario.getFtp());
                args[31] = Double.toString(usuario.getVirtualFtp());
                args[32] = usuario.isLogged() ? "1" : "0";
                // The booleans are written as "1" or "0", which are the only values
                // construyeUsuario turns back into true and false.
                args[33] = usuario.isRegisterEnded() ? "1" : "0";
                args[34] = usuario.getHrZonesJsonArray();
                args[35] = usuario.getPowerZonesJsonArray();
                args[36] = usuario.getRolesJsonArray();
                args[37] = usuario.getAvatarUrl();

                db.execSQL(CONSULTA_INSERTAR_USUARIO, args);
            }

            // The finally block runs before this value is handed back, so the write access is
            // already closed when the caller sees "1".
            return "1";

        }catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }finally {
            // db stays null when abrirAccesoEscritura threw or was never reached, and then no
            // close call is made for an open that did not happen.
            if(db != null) cerrarAccesoEscritura();
        }

        // This is reached only through the catch block, after the error has been logged.
        return "0";
    }

    /**
     * Deletes by id and returns "1" once the statement runs without throwing, including when no
     * row has that id. It returns "0" on an exception.
     */
    @Override
    public String borrarUsuario(final String usuarioId) {

        SQLiteDatabase db = null;

        try{

            db = abrirAccesoEscritura();
            // The id is bound as a parameter, so the value is never spliced into the SQL text.
            db.execSQL(CONSULTA_BORRAR_USUARIO, new String[]{usuarioId});

            return "1";

        }catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }finally {
            // The close follows the same rule as in guardarUsuario and runs only after a
            // successful open.
            if(db != null) cerrarAccesoEscritura();
        }

        return "0";
    }

    /**
     * Clears the whole table. As with the other writes, "1" means no exception was thrown, not
     * that any rows existed.
     */
    @Override
    public String borrarUsuarios() {

        SQLiteDatabase db = null;

        try{

            db = abrirAccesoEscritura();
            // The statement has no placeholders, so an empty argument array is passed. Every row
            // in dalnonix_usuarios is removed.
            db.execSQL(CONSULTA_BORRAR_USUARIOS, new String[]{});

            return "1";

        }catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }finally {
            if(db != null) cerrarAccesoEscritura();
        }

        return "0";
    }

    /**
     * Reports whether at least one row has the given username, by selecting only that column and
     * trying to move to the first result.
     */
    @Override
    public boolean existeUsuario(final String username) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        // The flag starts as true and is replaced only when the query succeeds. Any exception,
        // such as a failure to open the database, makes the method report that the user exists.
        boolean existe = true;

        try{

            db = abrirAccesoLectura();
            cursor = db.rawQuery(CONSULTA_EXISTE_USUARIO, new String[]{username});

            // moveToFirst is false for an empty result, so an unknown username gives false.
            // Duplicate usernames still give a single true.
            existe = cursor.moveToFirst();

        }catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }finally {
            if(cursor != null) cursor.close();
            if(db != null) cerrarAccesoLectura();
        }

        // Both the cursor and the read access are closed in the finally block before this returns,
        // so callers get only the boolean and hold no open resources.
        return existe;

    }

    /**
     * Returns the first row whose username matches, built by construyeUsuario. It returns null
     * when none matches or when the query throws.
     */
    @Override
    public DalnonixUser obtenerUsuario(final String username) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        DalnonixUser usuario = null;

        try{

            db = abrirAccesoLectura();
            cursor = db.rawQuery(CONSULTA_OBTENER_USUARIO, new String[]{username});

            // Only the first matching row is mapped. The cursor is not walked any further.
            if(cursor.moveToFirst()){
                usuario = construyeUsuario(cursor);
            }

        }catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }finally {
            if(cursor != null) cursor.close();
            if(db != null) cerrarAccesoLectura();
        }

        // Null means either "no such user" or "read failed"; the caller cannot tell these two
        // cases apart.
        return usuario;
    }

    /**
     * Looks up a user whose logged column equals 1, which is the value guardarUsuario writes for
     * isLogged() true.
     */
    @Override
    public DalnonixUser obtenerUsuarioLogado() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        DalnonixUser usuario = null;

        try{

            db = abrirAccesoLectura();
            // The query has no placeholders, so an empty argument array is passed.
            cursor = db.rawQuery(CONSULTA_OBTENER_USUARIO_LOGADO, new String[]{});

            // If several rows have logged = 1, only the first row the cursor returns is used,
            // since the query has no ORDER BY.
            if(cursor.moveToFirst()){
                usuario = construyeUsuario(cursor);
            }

        }catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }finally {
            if(cursor != null) cursor.close();
            if(db != null) cerrarAccesoLectura();
        }

        return usuario;
    }

    /**
     * Returns the first row with registerEnded = 0, meaning a user saved with isRegisterEnded()
     * false, or null when none exists or the read fails.
     */
    @Override
    public DalnonixUser obtenerUsuarioSinFinRegistro() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        DalnonixUser usuario = null;

        try{

            db = abrirAccesoLectura();
            // Like the logged-user lookup, this query takes no arguments. Its column list is the
            // same one construyeUsuario expects.
            cursor = db.rawQuery(CONSULTA_OBTENER_USUARIO_REGISTRO_NO_TERMINADO, new String[]{});

            if(cursor.moveToFirst()){
                usuario = construyeUsuario(cursor);
            }

        }catch (Exception e){
            e.printStackTrace();
            Log.e("DALNONIX_REGISTRO_LIB", e.getMessage());
        }finally {
            if(cursor != null) cursor.close();
            if(db != null) cerrarAccesoLectura();
        }

        // The result is null unless moveToFirst found a row and the mapping finished without
        // throwing.
        return usuario;
    }
}
