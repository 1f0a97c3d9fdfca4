/*
 * Starts a server with two channels: an object channel on port 8383, guarded by an authenticator
 * holding one account, and a SOAP webservice channel. Both sit in one ChannelGroup, whose single
 * handler answers every received message with error "0" and logs each processed one.
 */
package com.jalrolix.common;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

public class Server {

    public static void main(String[] args) throws IOException {
        BasicConfigurator.configure();
        Logger logger = Logger.getLogger("Server");
        ObjectServerChannel server = new ObjectServerChannel(8383);
        ArrayList<ClientInfor> accounts = new ArrayList<ClientInfor>();
        accounts.add(new ClientInfor("prm", PasswordService.getInstance().encrypt("<password>"), new String[]{"127.0.0.1"}));
        Authenticator authen = new Authenticator(accounts);
        server.setAuthenticator(authen);

        // The group is connected before the handler is added, so a message that arrives in between
        // reaches no handler.
        ChannelGroup group = new ChannelGroup();
        group.addChannel(server);
        group.addChannel(new WebserviceServerChannel());
        group.setLogger(logger);
        group.connect();
        group.addHandler(new Handler(group));
        System.out.println("server listening on port 8383");

    }

    /**
     * Sends its replies through the whole group channel rather than through the channel the
     * message came on.
     */
    static class Handler extends ViettelHandlerAdapter {

        ViettelChannel channel;

        public Handler(ViettelChannel channel) {
            this.channel = channel;
        }

        @Override
        public void onReceive(ViettelMsg msg, long channelId) {
            try {
                System.out.println("on Receiver :" + msg);
                ViettelMsg response = msg.getResponse();
                // "0" becomes the reply's error; ViettelService reads the same value as its
                // response code.
                response.setError("0");
                channel.sendAsyn(response);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        @Override
        public void onProcessed(ViettelMsg msg, long channelId) {
            System.out.println("on Sent :" + msg);
        }
    }
}
