/*
 * Builds DOM-style node trees that describe live app state for a remote debugger: platform
 * properties with the last known location, standalone users, and recent tickets with their
 * destinations and invites. Each node comes from createNode with a name, an id and node type 1,
 * gets attributes filled by AttributeWriter, and gets a children list whose size is stored as
 * childNodeCount. Builders fill a node's children list first and attach it with putChildren at the
 * end.
 */
package com.briroto.android.rdbg;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.Primitive;

class DomTreeBuilder
{
    public static void putNodeId(GPrimitive node, int id)
    {
        node.put(Helpers.staticString("nodeId"), id);
    }

    public static void putNodeType(GPrimitive node, int type)
    {
        node.put(Helpers.staticString("nodeType"), type);
    }

    public static void putNodeName(GPrimitive node, String name)
    {
        node.put(Helpers.staticString("nodeName"), name);
    }

    public static void putChildren(GPrimitive node, GPrimitive children)
    {
        node.put(Helpers.staticString("children"), children);
        // The count is taken from the list at call time. Children added after this call are not
        // counted, so the list must be complete before it is attached.
        node.put(Helpers.staticString("childNodeCount"), children.size());
    }

    public static void putAttributes(GPrimitive node, GPrimitive attributes)
    {
        node.put(Helpers.staticString("attributes"), attributes);
    }

    public static GPrimitive createNode(String nodeName)
    {
        GPrimitive node = CoreFactory.createPrimitive(2);
        putNodeName(node, nodeName);
        // The id is the node object's hashCode, taken after its name has been set.
        putNodeId(node, node.hashCode());
        putNodeType(node, 1);
        return node;
    }

    public static GPrimitive buildPlatformProperties(GBrirotoPrivate briroto)
    {
        GPrimitive props = createNode(Helpers.staticString("platform_properties"));

        GPrimitive propsAttributes = CoreFactory.createPrimitive(1);
        AttributeWriter.writeAttributes(briroto, propsAttributes, true);
        props.put(Helpers.staticString("attributes"), propsAttributes);

        GPrimitive propsChildren = CoreFactory.createPrimitive(1);

        GLocationManager locationManager = briroto.getLocationManager();
        // A location child is added only when both the manager and a location exist. Otherwise the
        // node has no children and childNodeCount is 0.
        if (locationManager != null)
        {
            GLocation lastKnownLocation = locationManager.getLocation();
            if (lastKnownLocation != null)
            {
                GPrimitive location = createNode(Helpers.staticString("lastKnownLocation"));
                GPrimitive locationAttributes = CoreFactory.createPrimitive(1);
                AttributeWriter.writeAttributes(lastKnownLocation, locationAttributes, true);
                location.put(Helpers.staticString("attributes"), locationAttributes);
                propsChildren.put(location);
            }
        }

        putChildren(props, propsChildren);
        return props;
    }

    public static GPrimitive buildUsersList(GBrirotoPrivate briroto)
    {
        GPrimitive usersList = createNode(Helpers.staticString("users_list"));

        GPrimitive usersListChildren = CoreFactory.createPrimitive(1);

        // Only standalone users are listed. Each one must be a GUserPrivate, or the cast throws
        // ClassCastException.
        GArray<GUser> users = briroto.getUserManager().getStandaloneUsers();
        int count = users.length();
        for (int ii = 0; ii < count; ++ii)
        {
            GUserPrivate user = (GUserPrivate)users.at(ii);

            GPrimitive userNode = createNode(Helpers.staticString("user"));
            GPrimitive attributes = CoreFactory.createPrimitive(1);
            AttributeWriter.writeAttributes(user, attributes, true);
            userNode.put(Helpers.staticString("attributes"), attributes);
            usersListChildren.put(userNode);
        }

        putChildren(usersList, usersListChildren);
        return usersList;
    }

    public static GPrimitive buildRecentTickets(GBrirotoPrivate briroto, boolean includeHistory, boolean includeInternalAttributes)
    {
        GPrimitive tickets = createNode(Helpers.staticString("recent_tickets"));

        GPrimitive ticketsChildren = CoreFactory.createPrimitive(1);

        GArray<GTicket> allTickets = briroto.getHistoryManager().getTickets();
        int count = allTickets.length();
        for (int ii = 0; ii < count; ++ii)
        {
            GTicket ticket = allTickets.at(ii);
            // When includeHistory is false, only active tickets are kept.
            // includeInternalAttributes is passed on to both the ticket and the invite attribute
            // writers.
            if (includeHistory || ticket.isActive()) {
                GPrimitive ticketNode = createNode(Helpers.staticString("ticket"));

                GPrimitive attributes = CoreFactory.createPrimitive(1);
                AttributeWriter.writeAttributes(ticket, attributes, includeInternalAttributes, true);
                putAttributes(ticketNode, attributes);

                GPrimitive ticketChildren = CoreFactory.createPrimitive(1);

                GPlace destination = ticket.getDestination();
                // A ticket with no destination gets no destination child.
                if (destination != null) {
                    GPrimitive destinationNode = createNode(Helpers.staticString("destination"));
                    GPrimitive destinationAttributes = CoreFactory.createPrimitive(1);
                    AttributeWriter.writeAttributes(destination, destinationAttributes, true);
                    putAttributes(destinationNode, destinationAttributes);
                    ticketChildren.put(destinationNode);
                }

                GArray<GInvite> invites = ticket.getInvites();
                int numInvites = invites.length();
                // The recipients_list node is added only when there is at least one invite. A
                // ticket with no invites has at most the destination child.
                if (numInvites > 0)
                {
                    GPrimitive recipientsListNode = createNode(Helpers.staticString("recipients_list"));
                    GPrimitive inviteListNodes = new Primitive(1);

                    for (int jj = 0; jj < numInvites; ++jj)
                    {
                        GInvite invite = invites.at(jj);

                        GPrimitive inviteNode = createNode(Helpers.staticString("invite"));
                        Primitive inviteAttrs = new Primitive(1);
                        AttributeWriter.writeAttributes(invite, inviteAttrs, includeInternalAttributes, true);
                        putAttributes(inviteNode, inviteAttrs);

                        inviteListNodes.put(inviteNode);
                    }

                    putChildren(recipientsListNode, inviteListNodes);
                    ticketChildren.put(recipientsListNode);
                }

                // Attached only after the destination and recipients have been added, so
                // childNodeCount matches.
                putChildren(ticketNode, ticketChildren);
                ticketsChildren.put(ticketNode);
            }
        }

        putChildren(tickets, ticketsChildren);
        return tickets;
    }
}
