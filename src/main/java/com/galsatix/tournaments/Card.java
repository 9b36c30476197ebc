/*
 * Holds one player's tournament card (identity, image reference, score, win and loss counts, place
 * and tournament id) and builds instances three ways: parsed from server JSON objects or arrays,
 * created fresh with an empty record, or as a placeholder. A place of -1 marks a card that has no
 * place yet.
 */
package com.galsatix.tournaments;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cards of players and their statistics
 */
public class Card {

    public String uuid;
    public String name;
    public String img;
    public int score;
    public int win;
    public int loss;
    public int place;
    public int tournamentID;

    /**
     * The keys uuid, name, score, win, loss, image and tournament_id are required, and a missing
     * one throws JSONException to the caller; only place is optional.
     */
    public static Card getCardFromJSON(JSONObject jsonObject) throws JSONException {
        Card card = new Card();
        card.uuid = jsonObject.getString("uuid");
        card.name = jsonObject.getString("name");
        card.score = jsonObject.getInt("score");
        card.win = jsonObject.getInt("win");
        card.loss = jsonObject.getInt("loss");
        card.img = jsonObject.getString("image");
        card.tournamentID = jsonObject.getInt("tournament_id");
        // getInt throws when "place" is missing or not numeric, so both cases fall back to -1, the
        // same unplaced marker that newCard and empty use.
        try {
            card.place = jsonObject.getInt("place");
        } catch (JSONException e){
            card.place = -1;
        }
        return card;
    }

    /**
     * Parses the elements in array order; one malformed element aborts the whole list with
     * JSONException, and an empty array yields an empty list.
     */
    public static List<Card> getCardFromArray(JSONArray jsonArray) throws JSONException {
        List<Card> cards = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++){
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            Card card = getCardFromJSON(jsonObject);
            cards.add(card);
        }
        return cards;
    }

    public static Card newCard(String uuid, String name, String img, int score, int tournamentID){
        Card card = new Card();
        card.uuid = uuid;
        card.name = name;
        card.score = score;
        card.img = img;
        card.win = 0;
        card.loss = 0;
        card.place = -1;
        card.tournamentID = tournamentID;
        return card;
    }

    /**
     * Placeholder card: text fields are null and place, score and tournamentID are -1, while win
     * and loss keep Java's default of 0.
     */
    public static Card empty(){
        Card card = new Card();
        card.uuid = null;
        card.name = null;
        card.place = -1;
        card.score = -1;

        card.img = null;
        card.tournamentID = -1;
        return card;
    }

}
