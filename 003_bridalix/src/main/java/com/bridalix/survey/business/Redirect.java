/*
 * Holds one redirect: a URL, an integer type and the question position it is tied to, plus an
 * external flag that starts false and changes only through setExternal. RedirectList builds these
 * and matches getPosition against the current question number.
 */
package com.bridalix.survey.business;

public class Redirect {
    String url;
    int redirectType;
    int position;
    boolean external = false;


    public Redirect(int position,
    String url, int redirectType)
    {
        this.position = position;
        this.url = url;
        this.redirectType = redirectType;
    }


    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        url = value;
    }

     public int getRedirectType() {
        return redirectType;
        }

        public void setRedirectType(int value) {
            redirectType = value;
        }

    public void setExternal(boolean value)
      {external = value;
      }

    public boolean isExternal()
         {return external;
         }
}
