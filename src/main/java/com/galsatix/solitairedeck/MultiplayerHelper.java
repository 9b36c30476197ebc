/*
 * Runs the two-player handshake and in-game messaging over a peer-to-peer room; every message is a
 * byte array whose first byte is one of the STATE_ codes, followed by fields written with
 * DataOutputStream. The server picks a level and seed and sends them with its score and name; the
 * client adopts the seed and echoes the level with its own score and name; the server checks the
 * echo and sends its image link; the client answers with its own link and starts, and the server
 * then starts too. handleMessage dispatches each incoming message by that first byte and by
 * whether this side is server, while currentState and the volatile isProcessing flag carry
 * progress between calls. Failures at these steps leave the room through breakConnection.
 */
package com.galsatix.solitairedeck;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MultiplayerHelper {

    private GoogleApiClient client;
    private Context mContext;


    /**
     * True while an exchange step is reading or building a reply; handleMessage polls every 100 ms
     * until it is false before decoding the next message.
     */
    private volatile boolean isProcessing;
    /**
     * Holds the last handshake or game phase; it is also written as the first byte of every
     * outgoing message, so the peer's dispatch depends on it.
     */
    private byte currentState;
    /**
     * Index into LEVELS, -1 until initMap or readMap sets it; getVillage and getLevel throw while
     * it is still -1.
     */
    private byte level;

    private int quickGameVariant;

    static byte  STATE_INIT = -1;
    static byte STATE_PLAYING =0;
    static byte STATE_WON = 1;
    static byte STATE_GAMEOVER = 2;
    static byte STATE_MAP_SELECT = 3;
    static byte STATE_MAP_CONFIRM = 4;
    static byte STATE_IMG_EXCHAGE = 5;
    static byte BREAK_CONNECTION = 7;

    private boolean isServer = false;
    /**
     * Polled by initGame on the server before the map is chosen; this class only ever sets it to
     * false.
     */
    public volatile boolean isP2Pconnect;

    private String username;
    private String userImgHref;

    /**
     * The limit counts characters, not bytes, because getBytesUsername pads or cuts the String
     * before encoding it.
     */
    public final static int lengthOfUsername = 20;//num of symbols

    /**
     * Each entry is "village-level", split on '-' by getVillage and getLevel; the 28 entries keep
     * every index within a byte.
     */
    final static String[] LEVELS = new String[] {
            "1-12","2-4","2-8","2-11","2-15","2-17",
            "3-1","3-5","3-6","3-7","3-13","3-15",
            "4-4","4-9","4-11",
            "5-3","5-6","5-9","5-11",
            "6-7","6-20",
            "7-3","7-4","7-11",
            "8-9","8-10",
            "9-2","9-05"
    };


    /**
     * Name and high-resolution image URL are read once here, so later changes to the player are
     * not picked up.
     */
    public MultiplayerHelper (Context mContext,GoogleApiClient client){
        this.mContext = mContext;
        this.client = client;
        username = Games.Players.getCurrentPlayer(this.client).getDisplayName();
        userImgHref = Games.Players.getCurrentPlayer(this.client).getHiResImageUrl();
        currentState = STATE_INIT;
        isProcessing =false;
        level = -1;
        isP2Pconnect=false;
        Log.d(MyActivity.getActivity().TAG,"init multiplayerHelper");
    }

    public void setVariantGame (int Variant)
    {
        quickGameVariant = Variant;
    }

    /**
     * For LEVELS entry "3-5" this returns 3 and getLevel returns 5; "9-05" gives level 5 because
     * parseInt drops the leading zero.
     */
    public int getVillage(){
        String[] level = LEVELS[this.level].split("-");
        return Integer.parseInt(level[0]);
    }
    public int getLevel(){
        String[] level = LEVELS[this.level].split("-");
        return Integer.parseInt(level[1]);
    }
    public String getUsername (){
        return this.username;
    }


    public int getLeague() {
        return quickGameVariant;
    }

    public boolean isServer (){
        return isServer;
    }

    public void setUpAsServer (){
        isServer = true;
    }

    public void setUpAsClient (){
        isServer = false;
    }

    public void startMultiplayer(){
        Log.d(MyActivity.getActivity().TAG,"startMultiplayerGame");
        initGame ();
    }



    /**
     * On the server this blocks the calling thread, polling every 500 ms; the client does nothing
     * here and instead waits for the server's STATE_MAP_SELECT message in handleMessage.
     */
    void initGame (){
        if (isServer){
            // wait until the peer-to-peer connection is up before choosing the map
            while (!isP2Pconnect){

                try {
                    Log.i(MyActivity.getActivity().TAG,"P2P not yet connect");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d(MyActivity.getActivity().TAG,"InterruptedException at the handleMessage");
                    breakConnection();
                    return;
                }
            }

            initMap();
        } else {
            Log.d(MyActivity.getActivity().TAG,"Wait because isn't server");
        }
    }



    public void initMap (){
        System.out.println("initMap");
        // Uniform index from 0 to 27.
        level = (byte)new Random().nextInt(LEVELS.length);
        Log.d(MyActivity.getActivity().TAG,"selected level "+Integer.toString(level));
        isProcessing = true;
        // The server's native seed travels to the client, which passes it to nativeSetSeed so both
        // sides start from the same seed.
        int seed = MyActivity.nativeGetSeed();
        Log.d(MyActivity.getActivity().TAG,"selected seed "+Integer.toString(seed));
        currentState = STATE_MAP_SELECT;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytes);
        try {
            // Layout: state byte, level byte, seed int, score int, then the 20-character padded
            // name with no length prefix, so the name must come last.
            stream.writeByte(currentState);
            stream.writeByte(level);
            stream.writeInt(seed);
            stream.writeInt(MyActivity.getActivity().tournament.getUserScore());
            stream.write(getBytesUsername(username));
        } catch (Exception e) {
            Log.d(MyActivity.getActivity().TAG,"Don't send level!");
            currentState = BREAK_CONNECTION;
            breakConnection();
        }
        byte[] byteOut =bytes.toByteArray();
        MyActivity.getActivity().sendMultiplayerMessage(byteOut);
        isProcessing = false;
    }

    /**
     * Called after handleMessage has already consumed the state byte, so the stream starts at the
     * level field.
     */
    public  void readMap (DataInputStream input)throws Exception{
        Log.i(MyActivity.getActivity().TAG, "readMap");
        isProcessing = true;
        currentState = STATE_MAP_CONFIRM;
        byte incomingLevel = input.readByte();
        // Rejects an index outside LEVELS (negative or 28 and above) before it is stored, so
        // getVillage and getLevel cannot fail on it later.
        if (incomingLevel < 0 || incomingLevel >= LEVELS.length) {
            throw new IOException("Level index out of range: " + incomingLevel);
        }
        level = incomingLevel;
        int seed =input.readInt();
        Log.d(MyActivity.getActivity().TAG,"seed "+ Integer.toString(seed));

        MyActivity.nativeSetSeed(seed);

        int opScore = input.readInt();
        List<Byte> bytes = new ArrayList<Byte>();
        // The name has no length prefix; available() on a ByteArrayInputStream counts the unread
        // bytes, so everything left is the name.
        while (input.available() != 0 ){
            bytes.add(input.readByte());
        }

        MyActivity.opponentName = getUsernameFromBytes(getArray(bytes));
        MyActivity.opponentScore = opScore;


        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytesStream);
        try {
            // The confirmation echoes the level but not the seed: state byte, level byte, score
            // int, padded name.
            stream.writeByte(currentState);
            stream.writeByte(level);
            stream.writeInt(MyActivity.getActivity().tournament.getUserScore());
            stream.write(getBytesUsername(username));
        } catch (Exception e) {
            Log.d(MyActivity.getActivity().TAG,"Don't read level!");
            currentState = BREAK_CONNECTION;
            breakConnection();
        }
        byte[] byteOut =bytesStream.toByteArray();
        MyActivity.getActivity().sendMultiplayerMessage(byteOut);

        isProcessing = false;
    }

    /**
     * The client side of the image exchange: reads the server's link from the rest of the message,
     * replies with its own link, then marks itself playing.
     */
    public void readImg (DataInputStream input) throws Exception{
        Log.i(MyActivity.getActivity().TAG, "readImg");
        isProcessing = true;
        currentState = STATE_IMG_EXCHAGE;
        List<Byte> byteArr = new ArrayList<Byte>();
        while (input.available() != 0 ){
            byteArr.add(input.readByte());
        }
        MyActivity.opponentHref = getHrefFromBytes(getArray(byteArr));
        Log.d(MyActivity.getActivity().TAG, "opponent href = "+ MyActivity.opponentHref);
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytesStream);
        try {
            stream.writeByte(currentState);
            Log.d(MyActivity.getActivity().TAG, " clent send " + userImgHref);

            stream.write(userImgHref.getBytes(Charset.forName("ASCII")));
        } catch (Exception e) {
            Log.d(MyActivity.getActivity().TAG, "Don't send img!");
            currentState = BREAK_CONNECTION;
            breakConnection();
        }
        byte[] byteOut = bytesStream.toByteArray();
        // Unlike the other steps, this reply also starts the game on this side, so the client
        // starts here while the server waits for this message.
        MyActivity.getActivity().sendMultiplayerMessageAndStart(byteOut);
        currentState = STATE_PLAYING;
        isProcessing = false;

    }

    /**
     * The server side: sends only the state byte and this player's image link as ASCII, then waits
     * for the client's reply.
     */
    public void sendImg(DataInputStream input) throws Exception{
        Log.i(MyActivity.getActivity().TAG, "sendImg");
        isProcessing = true;
        currentState = STATE_IMG_EXCHAGE;
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytesStream);

        try {
            stream.writeByte(currentState);
            Log.d(MyActivity.getActivity().TAG, " server send " + userImgHref);
            Log.d(MyActivity.getActivity().TAG,Integer.toString(userImgHref.getBytes(Charset.forName("ASCII")).length));
            stream.write(userImgHref.getBytes(Charset.forName("ASCII")));
        } catch (Exception e) {
            Log.d(MyActivity.getActivity().TAG, "Don't send img from server!");
            currentState = BREAK_CONNECTION;
            breakConnection();
        }

        byte[] byteOut = bytesStream.toByteArray();
        MyActivity.getActivity().sendMultiplayerMessage(byteOut);
        isProcessing = false;

    }

    /**
     * Must be fed one message at a time; the polling loop holds a new message until any running
     * step clears isProcessing.
     */
    public void handleMessage (byte[] message) throws IOException{
        while (isProcessing){
            try {
                Log.i(MyActivity.getActivity().TAG,"processing "+Boolean.toString(isProcessing));
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(MyActivity.getActivity().TAG,"InterruptedException at the handleMessage");
            }
        }
        ByteArrayInputStream bytesStream = new ByteArrayInputStream(message);
        DataInputStream in= new DataInputStream(bytesStream);
        byte  incomingState = in.readByte();
        Log.d(MyActivity.getActivity().TAG,"IncomingState " + incomingState);

        // While playing, the payload is a single int forwarded to setObtainedMessage.
        if (incomingState == STATE_PLAYING){
            // A client that has just confirmed the map takes the first STATE_PLAYING message as
            // the switch to playing and reads no int from it.
            if (currentState == STATE_MAP_CONFIRM){
                currentState = STATE_PLAYING;
            } else {
                int incomingMessage = in.readInt();
                MyActivity.getActivity().setObtainedMessage(incomingMessage);
                // Zero is the finishing message: the sender marks itself STATE_WON in
                // sendGameMessage and the receiver moves to STATE_GAMEOVER.
                if (incomingMessage== 0){
                    currentState = STATE_GAMEOVER;
                }
            }

        } else if (incomingState == STATE_MAP_SELECT && !isServer){
            try {
                Log.d(MyActivity.getActivity().TAG,"Attempt to read map");
                readMap(in);
                // Pauses this thread for 2 s after the confirmation is sent; an interrupt here
                // leaves the room.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Log.d(MyActivity.getActivity().TAG,"InterruptedException");
                    currentState = BREAK_CONNECTION;
                    breakConnection();
                }
            } catch (Exception e){
                e.printStackTrace();
                Log.d(MyActivity.getActivity().TAG,"Don't read map!");
                currentState = BREAK_CONNECTION;
                breakConnection();
            }

        } else if(incomingState == STATE_MAP_CONFIRM && isServer){
            byte incomingMapNumber = in.readByte();
            Log.d(MyActivity.getActivity().TAG,"incomingLevel = "+ Integer.toString(incomingMapNumber));
            // Proceeds only if the server is still in STATE_MAP_SELECT and the client echoed the
            // same index; e.g. sent 5, echoed 5 passes, echoed 6 leaves the room.
            if (currentState==STATE_MAP_SELECT && level == incomingMapNumber ){
                Log.d(MyActivity.getActivity().TAG,"startImgExchange()");
                // read the opponent's score and name, then send own image

                int opScore = in.readInt();

                List<Byte> bytes = new ArrayList<Byte>();
                while (in.available() != 0 ){
                    bytes.add(in.readByte());
                }

                MyActivity.opponentName = getUsernameFromBytes(getArray(bytes));
                MyActivity.opponentScore = opScore;
                try {
                    sendImg(in);
                } catch (Exception e){
                    Log.d(MyActivity.getActivity().TAG,"Don't send server userHref");
                    return ;
                }

            } else {
                Log.d(MyActivity.getActivity().TAG,"CurrentState!=STATE_MAP_SELECT || MapNumber!=IncomingMapNumber");
                currentState = BREAK_CONNECTION;
                breakConnection();
            }

        } else if(incomingState == STATE_IMG_EXCHAGE && !isServer){
            try{
                readImg(in);
            } catch (Exception e){
                Log.d(MyActivity.getActivity().TAG,"Don't read href form server");
                return ;
            }

        } else if (incomingState == STATE_IMG_EXCHAGE && isServer){

            // Guards the read so a concurrent handleMessage call waits until the link is stored.
            isProcessing = true;
            List<Byte> byteArr = new ArrayList<Byte>();
            while (in.available() != 0 ){
                byteArr.add(in.readByte());
            }
            MyActivity.opponentHref = getHrefFromBytes(getArray(byteArr));
            Log.d(MyActivity.getActivity().TAG, "opponent href = "+ MyActivity.opponentHref);
            isProcessing = false;
            // The server starts only after the client's link arrives, which is also when the
            // client has already started in readImg.
            MyActivity.getActivity().beginMPGame();
            currentState = STATE_PLAYING;

        } else if (incomingState  == BREAK_CONNECTION ) {

            // Leaves only when a room id is still set, so a second BREAK_CONNECTION after leaving
            // does nothing here.
            if (MyActivity.getActivity().mRoomId != null) {
                MyActivity.getActivity().leaveRoom();
            }
        }

    }

    /**
     * The header is currentState, so the peer reads the int only when this side is in
     * STATE_PLAYING; after sending 0 the state becomes STATE_WON, and later messages carry that
     * code instead.
     */
    public void sendGameMessage (int message) {
        ByteArrayOutputStream bytesStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(bytesStream);
        try {
            stream.writeByte(currentState);
            stream.writeInt(message);
        } catch (Exception e) {
            Log.d(MyActivity.getActivity().TAG,"Don't send Message!");
            currentState = BREAK_CONNECTION;
            breakConnection();
        }
        Log.d(MyActivity.getActivity().TAG,"Sending Message !");
        byte[] byteOut =bytesStream.toByteArray();
        MyActivity.getActivity().sendMultiplayerMessage(byteOut);
        if (message == 0){
            currentState = STATE_WON;
        }
    }

    public int getState (){

        return currentState;
    }

    public static void breakConnection (){
        MyActivity.getActivity().leaveRoom();
    }

    /**
     * "Alex" becomes "Alex" plus 16 '*'; a 25-character name becomes its first 17 characters plus
     * "...", 20 characters either way.
     */
    public static byte[] getBytesUsername (String username) {
        //builds 3 points at the end of long username. Limit to lengthOfUsername in symbols
        username =(username.length()> lengthOfUsername)? username.substring(0, lengthOfUsername-3) + "..." :
                username+ repeat("*",lengthOfUsername- username.length());
        // Non-ASCII characters take more than one UTF-8 byte, so the byte length can exceed 20.
        return username.getBytes(Charset.forName("UTF-8"));
    }

    public static String getUsernameFromBytes (byte[] username) {
        String name = new String(username, Charset.forName("UTF-8"));
        // Strips the '*' padding that getBytesUsername adds at the end.
        return name.replaceAll("\\*+$", "");
    }

    /**
     * Decodes the image link that sendImg and readImg encode as ASCII.
     */
    public static String getHrefFromBytes (byte[] username) {
        return  new String(username, Charset.forName("ASCII"));
    }

    /**
     * Builds n NUL characters and replaces each with s, so repeat("*", 3) gives "***" and n = 0
     * gives an empty string; a negative n throws.
     */
    public static String repeat(String s, int n) {
        return new String(new char[n]).replace("\0", s);
    }

    /**
     * Unboxes the collected bytes in order, since the List cannot be handed to the String decoders
     * directly.
     */
    static byte[] getArray(List<Byte> bytes)   {

        byte[] ret = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++)
            ret[i] = bytes.get(i);

        return ret;
    }


    public enum MultiplayerGameState {
        leave,
        opponentLeff,
        breakConnection
    }

    /**
     * Reports 1 to native code if the room dropped during play and 2 if it dropped during the
     * handshake.
     */
    void onDisconnectedFromRoom(){
        if (currentState == STATE_PLAYING) {
            MyActivity.nativeSetMultiplayerGameState(1);
        } else {
            MyActivity.nativeSetMultiplayerGameState(2);
        }

    }

    /**
     * Reports 2 only when leaving before play began; leaving during play sends nothing from here.
     */
    void onLeftRoom(){
        Log.d(MyActivity.getActivity().TAG,"Current state at onLeftRoom "+Integer.toString(currentState) );
        if (currentState != STATE_PLAYING){
            MyActivity.nativeSetMultiplayerGameState(2);
        }
    }




    public interface SelfImageLoaderListener {
        public void isLoaded();
    }
}
