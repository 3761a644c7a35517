/*
 * Sends binary request frames to a game server by HTTP POST and turns each reply into a status
 * code plus a response byte stream. The caller sets the static host and appId, puts the payload in
 * request, picks one of four exchanges through state, then calls run. run dispatches to one fetch
 * method, which calls sendRequest to post the frame and cut the reply body out after a marker,
 * then reads the body's leading type byte. Type 0 stores the payload in response with status 0,
 * other types go through applyStatus, and failures end with status 6 instead of throwing.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.sudoku.GameMIDlet;

public final class GameConfig implements Runnable {

    /**
     * Written raw into every frame after the type byte and a zero byte, so it must be set before
     * any exchange.
     */
    public static String appId;

    /**
     * Host part of the POST URL; must be set before run.
     */
    public static String host;

    public static boolean online;

    public static boolean scoresEnabled;

    public static boolean busy;
    /**
     * Message ID echoed in GASTOS_VARIOS frames; it is loaded from and saved to the "idMensaje"
     * record store, so it outlives the object.
     */
    private byte messageId = 0;
    /**
     * Selects the exchange run performs: 0 fetchWithId, 1 fetchPayload, 2 fetchAck, 3 fetchData;
     * any other value makes run do nothing.
     */
    public int state = 0;

    /**
     * Clase que contiene toda la configuracion de la conexion HTTP con el
     * servidor.
     */
    public GameConfig(GameMIDlet midlet) {

    }

    private static String buildUrl(int protocol) {

        StringBuffer url = new StringBuffer();

        url.append("http://");
        url.append(host);
        url.append("/pg/");

        switch (protocol) {

            case GameConfig.PROTOCOL_GASTOS_VARIOS:
                url.append("mi");
                break;
            case GameConfig.PROTOCOL_RESUMEN_TARJETA:
                url.append("gw");
                break;
        }
        return url.toString();
    }

    final public static int PROTOCOL_GASTOS_VARIOS = 0;
    final public static int PROTOCOL_RESUMEN_TARJETA = 1;

    /**
     * Performs one exchange and returns; results are read afterwards from status and response, and
     * run can be called again after changing state.
     */
    final public void run() {
        switch (state) {
            case 0:
                fetchWithId();
                break;
            case 1:
                fetchPayload();
                break;
            case 2:
                fetchAck();
                break;
            case 3:
                fetchData();
                break;

        }
    }

    /**
     * Solicitud de recurso que se solicita con ID de mensaje
     */
    private void fetchWithId() {
        // Posts a type 0x02 frame with subtype 1 and the stored message ID. A success body is laid
        // out as type byte, new message ID byte, then payload.
        try {

            DataInputStream dis = sendRequest((byte) 0x02, PROTOCOL_GASTOS_VARIOS, request);

            final int msgtype = dis.read();

            if (msgtype == 0) {
                // Lleno el buffer de respuesta en response
                messageId = dis.readByte();
                // contentLength counts the type and ID bytes, so a 12-byte body leaves 10 payload
                // bytes; a body shorter than 2 bytes makes the size negative and ends in the catch
                // below.
                byte buffer[] = new byte[((int) contentLength) - 2];
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = dis.readByte();
                }
                response = new ByteArrayInputStream(buffer);
                status = 0;
                // Saved only on success, so the next GASTOS_VARIOS frame echoes the ID the server
                // just sent.
                saveMessageId();
            } else {

                applyStatus(dis, msgtype);

            }

            dis.close();
        } 
        catch (Exception e) {
            // Every failure, including a short body, gives status 6 and a one-byte response whose
            // value differs per fetch method, telling callers which exchange failed.
            status = 6;
            byte buffer[] = new byte[1];
            buffer[0] = -4;
            response = new ByteArrayInputStream(buffer);
        }
    }

    /**
     * Solicitud de recurso sin ID de mensaje.
     */
    private void fetchPayload() {
        try {

            // Type 0x02 frame with subtype 2 and no message ID; a success body is the type byte
            // followed by the payload.
            DataInputStream dis = sendRequest((byte) 0x02, PROTOCOL_RESUMEN_TARJETA, request);

            final int msgtype = dis.read();

            if (msgtype == 0) {
                // Lleno el buffer de respuesta en response
                byte buffer[] = new byte[((int) contentLength) - 1];
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = dis.readByte();
                }
                response = new ByteArrayInputStream(buffer);
                status = 0;
            } else {

                applyStatus(dis, msgtype);

            }

            dis.close();
        } catch (Exception e) {
            status = 6;
            byte buffer[] = new byte[1];
            buffer[0] = -1;
            response = new ByteArrayInputStream(buffer);
        }
    }

    /**
     * Solicitud de 'ACK'.
     */
    private void fetchAck() {
        try {

            // A type 0x01 frame adds no header bytes after appId, and its success reply is only
            // the type byte, so response keeps its earlier contents on type 0.
            DataInputStream dis = sendRequest((byte) 0x01, 2, request);

            final int msgtype = dis.read();

            if (msgtype == 0) {
                status = 0;
            } else {

                applyStatus(dis, msgtype);

            }

            dis.close();
        } catch (Exception e) {
            status = 6;
            byte buffer[] = new byte[1];
            buffer[0] = -2;
            response = new ByteArrayInputStream(buffer);
        }
    }

    /**
     * Solicitud de datos.
     */
    private void fetchData() {
        try {

            // Type 0x03 frame with the payload straight after appId; the success body is read like
            // fetchPayload's.
            DataInputStream dis = sendRequest((byte) 0x03, 3, request);

            final int msgtype = dis.read();

            if (msgtype == 0) {
                // Lleno el buffer de respuesta en response
                status = 0;
                byte buffer[] = new byte[((int) contentLength) - 1];
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = dis.readByte();
                }
                response = new ByteArrayInputStream(buffer);
            } else {

                applyStatus(dis, msgtype);

            }

            dis.close();
        } catch (Exception e) {
            status = 6;
            byte buffer[] = new byte[1];
            buffer[0] = -3;
            response = new ByteArrayInputStream(buffer);
        }
    }
    
    /**
     * Body length after the marker, then replaced by the bytes actually received; it includes the
     * leading type byte, which is why readers subtract 1, or 2 with a message ID.
     */
    public long contentLength;
    /**
     * Held in a field so the catch in sendRequest can close it after a failed exchange.
     */
    public HttpConnection connection = null;
    /**
     * Inicia la conexion, envia HEADERS, serializa la informacion y la vuelca
     * por el OutputStream, hace efectiva la conexion, comprueba el codigo de
     * respuesta, lee la respuesta hasta encontrar el header 5 5 5, lee el size
     * del content-length y lo guarda en un array, y lo devuelve para que se
     * procese con applyStatus().
     */
    private DataInputStream sendRequest(byte msgType, int protocol, ByteArrayOutputStream writed) {

        // Both GameScreen buffers are cleared and then fed every byte received, as decimal numbers
        // and as upper-cased characters, giving an on-screen trace of the exchange.
        GameScreen.primaryText.delete(0, GameScreen.primaryText.length());

        GameScreen.secondaryText.delete(0, GameScreen.secondaryText.length());
        GameScreen.secondaryText.append("TXT: ");

        DataOutputStream dos = null;
        DataInputStream dis = null;

        int responseCode = 0;

            byte pmsg[] = writed.toByteArray();

            try {
                connection = (HttpConnection) Connector.open(buildUrl(PROTOCOL_GASTOS_VARIOS), Connector.READ_WRITE, true);

                connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The length is fixed before writing: 44, plus 1 for the 82 byte of a 0x02 frame,
                // plus 2 (subtype and message ID) or 1 (subtype) by protocol, plus the payload;
                // type 0x02, GASTOS_VARIOS and a 10-byte payload give 44+1+2+10 = 57.
                int reqlen = 44;

                if (msgType == 0x02) {
                    reqlen++;
                    if (protocol == PROTOCOL_GASTOS_VARIOS) {
                        reqlen += 2;
                    } else if (protocol == PROTOCOL_RESUMEN_TARJETA) {
                        reqlen++;
                    }
                }

                reqlen += pmsg.length;
                connection.setRequestProperty("Content-length", String.valueOf(reqlen));

                ByteArrayOutputStream request = new ByteArrayOutputStream();
                dos = new DataOutputStream(request);

                // Three 0x05 marker bytes, then a 4-byte length that leaves out those first 7
                // bytes, so the 57 example writes 50.
                dos.writeByte(5);
                dos.writeByte(5);
                dos.writeByte(5);
                dos.writeInt(reqlen - 7);

                dos.writeByte(msgType);
                dos.writeByte(0);
                dos.write(appId.getBytes());

                if (msgType == 0x02) {
                    dos.writeByte(82);

                    if (protocol == PROTOCOL_GASTOS_VARIOS) {
                        // Reloaded just before writing, so the ID sent is the last one stored.
                        loadMessageId();
                        dos.writeByte(1);
                        dos.writeByte(messageId);
                    } else if (protocol == PROTOCOL_RESUMEN_TARJETA) {
                        dos.writeByte(2);
                    }
                }

                dos.write(pmsg);

                OutputStream osi = connection.openDataOutputStream();

                byte resultado[] = request.toByteArray();

                osi.write(resultado, 0, resultado.length);
                dos.close();
                request.close();
                writed.close();
                osi.flush();
                osi.close();

                // getResponseCode sends the frame and waits for the status line; anything but 200
                // becomes the error body further down.
                responseCode = connection.getResponseCode();
                
                if (responseCode == HttpConnection.HTTP_OK) {
                    // gotheader counts consecutive 0x05 bytes and any other byte resets it, so in
                    // 5 5 7 5 5 5 only the last three match.
                    int gotheader = 0;

                    contentLength = -1;

                    InputStream isi = connection.openInputStream();
                    dis = new DataInputStream(isi);

                    int jj;

                    while (gotheader != 3 && (jj = isi.read()) != -1) {
                        GameScreen.primaryText.append(jj);
                        GameScreen.primaryText.append(" ");
                        GameScreen.secondaryText.append(Character.toUpperCase((char) jj));
                        if (jj == 0x05) {
                            gotheader++;
                            if (gotheader == 3) {
                                // dis wraps isi, so the 4-byte length is read right after the
                                // third marker.
                                contentLength = dis.readInt();
                            }
                            continue;
                        }
                        gotheader = 0;
                    }

                    GameScreen.primaryText.append("-LEN " + contentLength + " ");

                    // -1 means the scan reached end of stream without the marker, or the length
                    // read was itself -1; any other negative length is rejected.
                    if (contentLength != -1) {
                        if (contentLength < 0) {
                            throw new IOException("Invalid content length " + contentLength);
                        }
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        int b;

                        // Stops at contentLength bytes or end of stream, whichever comes first;
                        // contentLength is then set to the count really read, so callers size
                        // their arrays from the actual body.
                        for (long l = 0; l < contentLength && (b = isi.read()) != -1; l++) {
                            body.write(b);
                            GameScreen.primaryText.append((byte) b);
                            GameScreen.primaryText.append(" ");
                            GameScreen.secondaryText.append(Character.toUpperCase((char) (byte) b));
                        }

                        byte buff[] = body.toByteArray();
                        contentLength = buff.length;

                        // The network stream is closed and the caller gets an in-memory stream
                        // that starts at the body's type byte.
                        ByteArrayInputStream bais = new ByteArrayInputStream(buff);
                        dis.close();
                        isi.close();
                        dis = new DataInputStream(bais);
                        return dis;
                    } 
                    else {
                        // Without the marker, whatever remains in the stream is returned unparsed
                        // and contentLength stays -1.
                        GameScreen.primaryText.append("PWHEADER NOT FOUND");
                        ByteArrayOutputStream bufEntero = new ByteArrayOutputStream();
                        while ((jj = isi.read()) != -1) {
                            bufEntero.write(jj);
                            GameScreen.primaryText.append(jj);
                            GameScreen.primaryText.append(" ");
                            GameScreen.secondaryText.append(Character.toUpperCase((char) jj));
                        }

                        dis.close();
                        isi.close();
                        ByteArrayInputStream bais = new ByteArrayInputStream(bufEntero.toByteArray());

                        dis = new DataInputStream(bais);
                        return dis;
                    }

                } else {
                    // A non-200 reply becomes a body of type 6 and code -8; the fetch method
                    // routes it through applyStatus case 6, leaving response as the single byte
                    // -8.
                    status = 6;
                    byte code[] = new byte[2];
                    code[0] = 6;
                    code[1] = -8;
                    GameScreen.primaryText.append(responseCode + "");
                    response = new ByteArrayInputStream(code);
                    dis = new DataInputStream(response);
                    return dis;
                }
            } 
            catch (Exception e) {
                // Any exception is reported the same way with code -5, after closing the frame
                // stream and the connection.
                e.printStackTrace();
                status = 6;
                byte code[] = new byte[2];
                code[0] = 6;
                code[1] = -5;
                response = new ByteArrayInputStream(code);
                GameScreen.primaryText.append("\n" + e.toString() + "\n" + e.getMessage());
                try {
                    if (dos != null) {
                        dos.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                dis = new DataInputStream(response);
                return dis;
            }

    }

    /**
     * Payload for the next exchange; sendRequest copies its bytes and then closes it.
     */
    public ByteArrayOutputStream request;
    /**
     * Outcome of the last exchange: 0 on success, the server's type 1 to 7 otherwise, 6 on local
     * failure; it starts at 6.
     */
    public int status = 6;
    public ByteArrayInputStream response;

    /**
     * Maps a nonzero type byte to status. Types 3 and 4 carry contentLength minus the type byte
     * into response, type 6 carries one code byte, the other listed types carry nothing, and an
     * unknown type leaves status unchanged.
     */
    private void applyStatus(DataInputStream dis, int msgtype) throws Exception {
        int l;
        switch (msgtype) {
            case 1 :
                status = 1;
                break;
            case 2 :
                status = 2;
                break;
            case 3 :
                status = 3;
                byte buffer[] = new byte[((int) contentLength) - 1];
                for (l = 0; l < buffer.length; l++) {
                    buffer[l] = dis.readByte();
                }
                response = new ByteArrayInputStream(buffer);
                break;
            case 4 :
                status = 4;
                byte buffer2[] = new byte[((int) contentLength) - 1];
                for (l = 0; l < buffer2.length; l++) {
                    buffer2[l] = dis.readByte();
                }
                response = new ByteArrayInputStream(buffer2);
                break;
            case 5 :
                status = 5;
                break;
            case 6 :
                status = 6;

                // Reads just one byte, so it also handles the two-byte error bodies from
                // sendRequest, where contentLength is stale.
                byte buffer6[] = new byte[1];
                buffer6[0] = dis.readByte();
                response = new ByteArrayInputStream(buffer6);
                break;
            case 7 :
                status = 7;
                break;
            default :
                break;
        }
    }

    /**
     * Reads one unsigned length byte (0 to 255) and that many bytes in the platform default
     * charset, so 3 'a' 'b' 'c' gives "abc"; if the stream runs out first, it returns null.
     */
    public static String readString(ByteArrayInputStream bais) {
        DataInputStream dis = null;
        String rel = null;
        try {
            dis = new DataInputStream(bais);
            short len = (short) dis.readUnsignedByte();

            byte buffer[] = new byte[len];
            for (short i = 0; i < buffer.length; i++) {
                buffer[i] = dis.readByte();
            }

            rel = new String(buffer);
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rel;
    }

    /**
     * Guarda el ID de mensaje en el RecordStore "idMensaje".
     */
    private void saveMessageId() {
        // Stores messageId as a one-byte record through GameMIDlet; failures are only printed, so
        // memory and store can then differ.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.write(messageId);
            GameMIDlet.writeRecordStore("idMensaje", baos);
            dos.close();
            baos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadMessageId() {
        try {
            // A missing record yields 0; a read error also yields 0 and tries to store it.
            DataInputStream dis = GameMIDlet.openRecordStream("idMensaje");

            if (dis != null) {
                messageId = dis.readByte();
            } else {
                messageId = 0;
            }
        } catch (Exception e) {
            messageId = 0;
            saveMessageId();
        }

    }

}
