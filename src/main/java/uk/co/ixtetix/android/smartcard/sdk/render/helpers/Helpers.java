package uk.co.ixtetix.android.smartcard.sdk.render.helpers;

import java.util.ArrayList;
import java.util.List;

public class Helpers {

    /**
     * Provides all the exception messages of a throwable and all the layers down.
     * @param t the throwable to describe
     * @return the messages, each in brackets and separated by commas
     */
    public static String getExceptionDetails(Throwable t){
        // Walks the cause chain from outermost to innermost. An exception with a cause gives
        // "[outer],[inner]", a null message shows as [null], and a null throwable gives "".
        List<String> messages = new ArrayList<>();
        while(t!=null){
            messages.add(t.getMessage());
            t = t.getCause();
        }
        String messageString = "";
        for(String message : messages){
            if(messageString.equals("")){
                messageString = String.format("[%s]", message);
                continue;
            }
            messageString = String.format("%s,[%s]", messageString, message);
        }
        return messageString;
    }
}
