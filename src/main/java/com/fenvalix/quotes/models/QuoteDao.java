/*
 * Holds one quote row as read by PageFragment.updateQuote; only the constructor sets the fields,
 * taking them in the cursor's quote, author, title order.
 */
package com.fenvalix.quotes.models;

public class QuoteDao {

    private String quote;
    private String author;
    private String title;

    public QuoteDao(String quote, String author, String title) {
        this.quote = quote;
        this.author = author;
        this.title = title;
    }

    public String getQuote() {
        return quote;
    }

    public String getAuthor() {
        return author;
    }

    public String getTitle() {
        return title;
    }
}
