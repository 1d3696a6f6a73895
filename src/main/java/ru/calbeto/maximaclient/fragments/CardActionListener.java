/*
 * Callbacks reporting acquiring SDK card changes: whole list, one added, one removed.
 */
package ru.calbeto.maximaclient.fragments;

import ru.tinkoff.acquiring.sdk.Card;

interface CardActionListener {

    void onCardListChanged();
    void onCardAdded(Card card);
    void onCardRemoved(Card card);
}
