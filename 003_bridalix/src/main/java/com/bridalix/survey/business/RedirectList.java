/*
 * Keeps Redirect entries in a raw ArrayList in insertion order and picks the one that applies at a
 * question. addRedirect appends and setRedirect replaces by index, each building a new Redirect.
 * getRedirects hands out the live list, so changes made through it show here.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;

public class RedirectList {
    private ArrayList redirects = new ArrayList();

    public RedirectList()
    {
    }

    public void addRedirect(int position, String URL, int type) {
        Redirect r = new Redirect(position, URL, type);

        redirects.add(r);
    }

    public void setRedirect(int i, int position, String URL, int type) {
        Redirect r = new Redirect(position, URL, type);

        redirects.set(i, r);
    }

    public Redirect getRedirectAt(int pos) {
        return (Redirect) redirects.get(pos);
    }

    public Redirect findRedirect(int currentQuestion) {
        Redirect r;

        // Scans newest first: with positions [3, 7] and currentQuestion 5, index 1 fails because 7
        // < 5 is false, and index 0 returns the position-3 entry; no match gives null.
        for (int i = redirects.size() - 1; 0 <= i; i--) {
            r = (Redirect) redirects.get(i);
            if (r.getPosition() < currentQuestion)
                return r;
        }

        return null;
    }

    public boolean isEmpty() {
        return redirects.isEmpty();
    }

    public int size() {
        return redirects.size();
    }

     public ArrayList getRedirects()
    {
          return redirects;
    }

    @Override
    public String toString()
    {
        return ("");
    }
    
    public void removeRedirect(Redirect redirect)
    {
       redirects.remove(redirect); 
    }

    public void remove(int i)
    {
       redirects.remove(i);
    }
    
}
