/*
 * Holds one leaderboard row (a player's key, name, score, image path, win and loss counts and
 * place) and builds it from the server's JSON, as a freshly registered player, or as a blank.
 */
package com.galsatix.ratings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Card {
    public String googleApi;
    public String name;
    public int score;
    public String img;
    public int win;
    public int loss;
    public int place;

    /**
     * The keys google_api, name, score, win, loss and image are required, and a missing one throws
     * JSONException. A missing or non-integer place becomes -1.
     */
    public static Card getCardFromJSON (JSONObject obj) throws JSONException {
        Card c = new Card();

        c.googleApi = obj.getString("google_api");
        c.name = obj.getString("name");
        c.score = obj.getInt("score");
        c.win = obj.getInt("win");
        c.loss = obj.getInt("loss");
        c.img = obj.getString("image");
        try {
            c.place = obj.getInt("place");
        } catch (JSONException e) {
            c.place = -1;
        }

        return c;
    }

    /**
     * Keeps the array's order, and one malformed element fails the whole call.
     */
    public static List<Card> getCardFromArray (JSONArray arr) throws JSONException {
        List<Card> list = new ArrayList<Card>();
        for (int i = 0; i < arr.length(); ++i) {
            list.add(Card.getCardFromJSON(arr.getJSONObject(i)));
        }
        return list;
    }

    public static Card newUser(String googleApi, String name, int score) {
        Card c = new Card();
        c.googleApi = googleApi;
        c.name = name;
        c.score = score;
        c.img = null;
        c.win = 0;
        c.loss = 0;
        c.place = -1;
        return c;
    }

    /**
     * win and loss stay at Java's default of 0, while score and place are -1.
     */
    public static Card empty() {
        Card c = new Card();
        c.googleApi = null;
        c.name = null;
        c.place = -1;
        c.score = -1;
        c.img = null;
        return c;
    }
}
