/*
 * Holds one process-wide cache of credit cards keyed by card id, built on HashMap so the usual map
 * operations apply too. Cards are added singly or in bulk, a later card with the same id replacing
 * the earlier one. They are read back as new lists, either all of them or only the unexpired ones.
 */
package com.lorrenix.subscriber.helpers;

import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CreditCardsSingleton extends HashMap<Integer, CreditCard> {

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final CreditCardsSingleton ourInstance = new CreditCardsSingleton();

    public static CreditCardsSingleton getInstance() {
        return ourInstance;
    }

    private CreditCardsSingleton() {

    }

    public void put (List<CreditCard> cards) {
        // A null or empty list is ignored and leaves the cache unchanged.
        if (Util.isListEmpty(cards)) return;
        for (CreditCard card : cards) {
            this.put(card.getId(), card);
        }
    }

    public void put(CreditCard card) {
        if (card == null) return;
        this.put(card.getId(), card);
    }

    public CreditCard getCard (Integer id) {
        // Scans every value instead of looking up the key, so the cost grows with the number of
        // cards.
        for (CreditCard card : this.values()) {
            if (card != null && card.getId() == id) {
                return card;
            }
        }
        return null;
    }

    public List<CreditCard> getAll() {
        // Returns a new list, so changing it does not touch the cache; its order follows HashMap
        // iteration and is not fixed.
        return new ArrayList<>(this.values());
    }

    public List<CreditCard> getUnexpiredCards() {
        List<CreditCard> cards = new ArrayList<>();
        if (!this.isEmpty()) {
            for (Integer id : this.keySet()) {
                if (!this.get(id).isExpired()) {
                    cards.add(this.get(id));
                }
            }
        }
        return cards;
    }
}
