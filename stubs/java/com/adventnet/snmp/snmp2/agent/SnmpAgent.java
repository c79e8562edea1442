/*
 * Stand-in for the vendor agent library's agent: an SNMPv1/v2c command responder (SNMP4J) on a UDP
 * port that passes Get, GetNext, GetBulk and Set requests to the registered request handlers, each
 * answering for the objects under its base OID. GetNext successors run across objects, table
 * columns and handlers in OID order. The agent also owns the trap service.
 *
 * Communities: reads need the read community (system property snmp.community, default "public")
 * or the write community; Sets need the write community (snmp.writecommunity, default "private").
 * Requests with another community are dropped.
 */
package com.adventnet.snmp.snmp2.agent;

import com.adventnet.snmp.snmp2.SnmpNull;
import com.adventnet.snmp.snmp2.SnmpOID;
import com.adventnet.snmp.snmp2.SnmpVar;
import com.adventnet.snmp.snmp2.SnmpVarBind;
import com.adventnet.utils.agent.AgentTableModel;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcher;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAgent
{
    private static final Logger OUT = Logger.getLogger(SnmpAgent.class.getName());

    /** One object (scalar) or column (table) of a handler: the unit GetNext steps through. */
    private static final class Candidate
    {
        final RequestHandler handler;
        final AgentNode node;
        final int[] subtree;

        Candidate(RequestHandler handler, AgentNode node)
        {
            this.handler = handler;
            this.node = node;
            this.subtree = node.getOid();
        }
    }

    private final List<RequestHandler> handlers = new ArrayList<RequestHandler>();
    private final Map<RequestHandler, AgentNode> baseNodes = new HashMap<RequestHandler, AgentNode>();
    private List<Candidate> candidates = new ArrayList<Candidate>();
    private final SnmpTrapService trapService = new SnmpTrapService(this);
    private final long startNanos = System.nanoTime();
    private final Object requestLock = new Object();
    private String readCommunity = System.getProperty("snmp.community", "public");
    private String writeCommunity = System.getProperty("snmp.writecommunity", "private");

    private Snmp session;
    private Snmp trapSession;
    private InetAddress bindAddress;
    private int port = -1;
    private InetAddress trapAgentAddress;

    private final CommandResponder responder = new CommandResponder()
    {
        public <A extends Address> void processPdu(CommandResponderEvent<A> event)
        {
            handleRequest(event);
        }
    };

    public SnmpAgent()
    {
    }

    /** Serves the handler's objects; a handler with the same base OID is replaced. */
    public synchronized void addRequestHandler(RequestHandler handler)
    {
        int[] base = handler.getOidRep();
        for (RequestHandler h : new ArrayList<RequestHandler>(handlers)) {
            if (Arrays.equals(h.getOidRep(), base)) {
                handlers.remove(h);
                baseNodes.remove(h);
            }
        }
        AgentNode node = new AgentNode(base);
        for (int subId : handler.getSubidList()) {
            node.addChild(subId);
        }
        handlers.add(handler);
        baseNodes.put(handler, node);
        List<Candidate> list = new ArrayList<Candidate>();
        for (RequestHandler h : handlers) {
            AgentNode b = baseNodes.get(h);
            for (int subId : h.getSubidList()) {
                list.add(new Candidate(h, b.getChild(subId)));
            }
        }
        Collections.sort(list, (a, b) -> AgentTableModel.compareOids(a.subtree, b.subtree));
        candidates = list;
    }

    public synchronized void setCommunities(String read, String write)
    {
        if (read != null) {
            readCommunity = read;
        }
        if (write != null) {
            writeCommunity = write;
        }
    }

    /** Starts answering requests on UDP bindAddress:port. */
    public synchronized void start(String bindAddressName, int udpPort) throws IOException
    {
        if (session != null) {
            throw new IOException("The agent already listens on port " + port);
        }
        InetAddress address = InetAddress.getByName(bindAddressName);
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(address, udpPort), false);
        Snmp snmp = new Snmp(newDispatcher(), transport);
        snmp.addCommandResponder(responder);
        try {
            snmp.listen();
        } catch (IOException e) {
            snmp.close();
            throw e;
        }
        session = snmp;
        bindAddress = address;
        port = transport.getListenAddress().getPort();
        OUT.log(Level.INFO, "SNMP agent listening on {0}:{1}", new Object[]{address.getHostAddress(), String.valueOf(port)});
    }

    /** Stops answering requests and closes the trap socket. */
    public synchronized void stop()
    {
        for (Snmp s : new Snmp[]{session, trapSession}) {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException e) {
                    OUT.log(Level.FINE, "Closing the SNMP socket", e);
                }
            }
        }
        if (session != null) {
            OUT.log(Level.INFO, "SNMP agent on port {0} stopped", String.valueOf(port));
        }
        session = null;
        trapSession = null;
    }

    public synchronized boolean isListening()
    {
        return session != null;
    }

    /** The UDP port the agent listens on, -1 when it does not. */
    public synchronized int getPort()
    {
        return session == null ? -1 : port;
    }

    public SnmpTrapService getTrapService()
    {
        return trapService;
    }

    /** Time since the agent was made, in hundredths of a second (sysUpTime). */
    public long getSysUpTime()
    {
        return ((System.nanoTime() - startNanos) / 10000000L) & 0xffffffffL;
    }

    private static MessageDispatcher newDispatcher()
    {
        MessageDispatcher md = new MessageDispatcherImpl();
        md.addMessageProcessingModel(new MPv1());
        md.addMessageProcessingModel(new MPv2c());
        return md;
    }

    synchronized Snmp getTrapSession() throws IOException
    {
        if (trapSession == null) {
            Snmp snmp = new Snmp(newDispatcher(), new DefaultUdpTransportMapping());
            snmp.listen();
            trapSession = snmp;
        }
        return trapSession;
    }

    /** The agent address of SNMPv1 traps: the bind address when it names one IPv4 interface. */
    synchronized InetAddress getTrapAgentAddress()
    {
        if (trapAgentAddress == null) {
            InetAddress a = bindAddress;
            if (!(a instanceof Inet4Address) || a.isAnyLocalAddress() || a.isLoopbackAddress()) {
                try {
                    a = InetAddress.getLocalHost();
                } catch (IOException e) {
                    a = null;
                }
            }
            if (!(a instanceof Inet4Address)) {
                a = InetAddress.getLoopbackAddress();
            }
            trapAgentAddress = a;
        }
        return trapAgentAddress;
    }

    // ------------------------------------------------------------------ requests

    private <A extends Address> void handleRequest(CommandResponderEvent<A> event)
    {
        PDU pdu = event.getPDU();
        if (pdu == null) {
            return;
        }
        int type = pdu.getType();
        if (type != PDU.GET && type != PDU.GETNEXT && type != PDU.GETBULK && type != PDU.SET) {
            return;
        }
        int model = event.getMessageProcessingModel();
        if (model != MPv1.ID && model != MPv2c.ID) {
            return;
        }
        event.setProcessed(true);
        int version = model == MPv1.ID ? 0 : 1;
        String community = event.getSecurityName() == null ? "" : new String(event.getSecurityName(), StandardCharsets.ISO_8859_1);
        String read;
        String write;
        synchronized (this) {
            read = readCommunity;
            write = writeCommunity;
        }
        if (!community.equals(read) && !community.equals(write)) {
            OUT.log(Level.FINE, "SNMP request from {0} with an unknown community dropped", event.getPeerAddress());
            return;
        }
        if (type == PDU.GETBULK && version == 0) {
            return;
        }
        PDU response;
        try {
            synchronized (requestLock) {
                if (type == PDU.GET) {
                    response = processGet(pdu, version);
                } else if (type == PDU.GETNEXT) {
                    response = processGetNext(pdu, version);
                } else if (type == PDU.GETBULK) {
                    response = processGetBulk(pdu, event.getMaxSizeResponsePDU());
                } else if (!community.equals(write)) {
                    response = errorResponse(pdu, version == 0 ? AgentUtil.NO_SUCH_NAME : AgentUtil.NO_ACCESS, 1);
                } else {
                    response = processSet(pdu, version);
                }
            }
        } catch (RuntimeException e) {
            OUT.log(Level.WARNING, "SNMP request failed", e);
            response = errorResponse(pdu, AgentUtil.GEN_ERR, pdu.size() > 0 ? 1 : 0);
        }
        if (type != PDU.GETBULK && response.getBERLength() > event.getMaxSizeResponsePDU()) {
            response = newResponse(pdu, new ArrayList<VariableBinding>(), PDU.tooBig, 0);
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
        } catch (Exception e) {
            OUT.log(Level.WARNING, "Cannot send the SNMP response to " + event.getPeerAddress(), e);
        }
    }

    private static PDU newResponse(PDU request, List<VariableBinding> varBinds, int errorStatus, int errorIndex)
    {
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setVariableBindings(varBinds);
        response.setErrorStatus(errorStatus);
        response.setErrorIndex(errorIndex);
        return response;
    }

    /** The request's varbinds unchanged, with an error status and index. */
    private static PDU errorResponse(PDU request, int errorStatus, int errorIndex)
    {
        List<VariableBinding> copy = new ArrayList<VariableBinding>();
        for (VariableBinding vb : request.getVariableBindings()) {
            copy.add(new VariableBinding(vb.getOid(), vb.getVariable()));
        }
        return newResponse(request, copy, errorStatus & 0xff, errorIndex);
    }

    /** The handler and leaf node of an object instance OID, or null when no handler serves it. */
    private synchronized Candidate locate(int[] oid)
    {
        RequestHandler best = null;
        for (RequestHandler h : handlers) {
            int[] base = h.getOidRep();
            if (AgentNode.startsWith(oid, base) && (best == null || base.length > best.getOidRep().length)) {
                best = h;
            }
        }
        if (best == null || oid.length <= best.getOidRep().length) {
            return null;
        }
        AgentNode leaf = baseNodes.get(best).getChild(oid[best.getOidRep().length]);
        return leaf == null ? null : new Candidate(best, leaf);
    }

    private synchronized List<Candidate> candidates()
    {
        return candidates;
    }

    /** Runs one request method of a handler on the varbinds given and returns the failures by index. */
    private static Map<Integer, AgentSnmpException> dispatch(int kind, RequestHandler handler, List<SnmpVarBind> varBinds,
            List<AgentNode> nodes, int version)
    {
        Vector vbs = new Vector(varBinds);
        Vector nds = new Vector(nodes);
        VarBindRequestEvent event = new VarBindRequestEvent(version, vbs, false);
        Map<Integer, AgentSnmpException> failures = new HashMap<Integer, AgentSnmpException>();
        try {
            if (kind == PDU.GET) {
                handler.processGetRequest(vbs, nds, event);
            } else if (kind == PDU.GETNEXT) {
                handler.processGetNextRequest(vbs, nds, event);
            } else {
                handler.processSetRequest(vbs, nds, event);
            }
        } catch (RuntimeException e) {
            OUT.log(Level.WARNING, handler.getClass().getName() + " failed", e);
            for (int i = 0; i < vbs.size(); i++) {
                failures.put(i, new AgentSnmpException(e.toString(), AgentUtil.GEN_ERR));
            }
            return failures;
        }
        for (Object o : event.getFailedList()) {
            VarBindAndFailure f = (VarBindAndFailure) o;
            if (f.getIndex() >= 0 && f.getIndex() < vbs.size() && !failures.containsKey(f.getIndex())) {
                failures.put(f.getIndex(), f.getException() == null
                        ? new AgentSnmpException("failed", AgentUtil.GEN_ERR) : f.getException());
            }
        }
        return failures;
    }

    private PDU processGet(PDU pdu, int version)
    {
        List<? extends VariableBinding> request = pdu.getVariableBindings();
        int n = request.size();
        SnmpVarBind[] varBinds = new SnmpVarBind[n];
        byte[] failure = new byte[n];
        boolean[] failed = new boolean[n];
        Map<RequestHandler, List<Integer>> groups = new LinkedHashMap<RequestHandler, List<Integer>>();
        Map<Integer, AgentNode> nodes = new HashMap<Integer, AgentNode>();
        for (int i = 0; i < n; i++) {
            varBinds[i] = VarConverter.fromVariableBinding(request.get(i));
            Candidate c = locate(request.get(i).getOid().getValue());
            if (c == null) {
                failed[i] = true;
                failure[i] = AgentUtil.NO_SUCH_OBJECT;
                continue;
            }
            groups.computeIfAbsent(c.handler, k -> new ArrayList<Integer>()).add(i);
            nodes.put(i, c.node);
        }
        for (Map.Entry<RequestHandler, List<Integer>> g : groups.entrySet()) {
            List<SnmpVarBind> vbs = new ArrayList<SnmpVarBind>();
            List<AgentNode> nds = new ArrayList<AgentNode>();
            for (int i : g.getValue()) {
                vbs.add(varBinds[i]);
                nds.add(nodes.get(i));
            }
            Map<Integer, AgentSnmpException> failures = dispatch(PDU.GET, g.getKey(), vbs, nds, version);
            for (Map.Entry<Integer, AgentSnmpException> f : failures.entrySet()) {
                int i = g.getValue().get(f.getKey());
                failed[i] = true;
                failure[i] = f.getValue().getErrorStatus();
            }
        }
        List<VariableBinding> out = new ArrayList<VariableBinding>();
        for (int i = 0; i < n; i++) {
            OID oid = request.get(i).getOid();
            SnmpVar value = varBinds[i].getVariable();
            if (!failed[i] && (value == null || value instanceof SnmpNull)) {
                failed[i] = true;
                failure[i] = AgentUtil.NO_SUCH_INSTANCE;
            }
            if (!failed[i]) {
                out.add(new VariableBinding(oid, VarConverter.toVariable(value)));
                continue;
            }
            int s = failure[i] & 0xff;
            if (version == 0) {
                return errorResponse(pdu, AgentUtil.toV1Status(failure[i]), i + 1);
            }
            if (s == 0x80) {
                out.add(new VariableBinding(oid, Null.noSuchObject));
            } else if (s == 0x81 || s == 0x82 || s == AgentUtil.NO_ACCESS || s == AgentUtil.NO_SUCH_NAME) {
                out.add(new VariableBinding(oid, Null.noSuchInstance));
            } else {
                return errorResponse(pdu, AgentUtil.GEN_ERR, i + 1);
            }
        }
        return newResponse(pdu, out, 0, 0);
    }

    /** The first object instance after oid with its value, or null at the end of the agent's view. */
    private SnmpVarBind next(int[] oid, int version)
    {
        for (Candidate c : candidates()) {
            int[] query;
            if (AgentNode.startsWith(oid, c.subtree)) {
                query = oid;
            } else if (AgentTableModel.compareOids(oid, c.subtree) < 0) {
                query = c.subtree;
            } else {
                continue;
            }
            SnmpVarBind vb = new SnmpVarBind(new SnmpOID(query), new SnmpNull());
            Map<Integer, AgentSnmpException> failures = dispatch(PDU.GETNEXT, c.handler,
                    Collections.singletonList(vb), Collections.singletonList(c.node), version);
            if (!failures.isEmpty()) {
                continue;
            }
            SnmpVar value = vb.getVariable();
            if (value == null || value instanceof SnmpNull || vb.getObjectID() == null) {
                continue;
            }
            int[] found = VarConverter.toInts(vb.getObjectID());
            if (AgentTableModel.compareOids(found, oid) <= 0 || !AgentNode.startsWith(found, c.subtree)) {
                OUT.log(Level.FINE, "{0} answered GETNEXT {1} with {2}; skipped",
                        new Object[]{c.handler.getClass().getName(), new OID(oid), vb.getObjectID()});
                continue;
            }
            if (version == 0 && VarConverter.toVariable(value) instanceof Counter64) {
                oid = found;
                continue;
            }
            return vb;
        }
        return null;
    }

    private PDU processGetNext(PDU pdu, int version)
    {
        List<? extends VariableBinding> request = pdu.getVariableBindings();
        List<VariableBinding> out = new ArrayList<VariableBinding>();
        for (int i = 0; i < request.size(); i++) {
            OID oid = request.get(i).getOid();
            SnmpVarBind found = next(oid.getValue(), version);
            if (found == null) {
                if (version == 0) {
                    return errorResponse(pdu, AgentUtil.NO_SUCH_NAME, i + 1);
                }
                out.add(new VariableBinding(oid, Null.endOfMibView));
            } else {
                out.add(VarConverter.toVariableBinding(found));
            }
        }
        return newResponse(pdu, out, 0, 0);
    }

    private PDU processGetBulk(PDU pdu, int maxSize)
    {
        List<? extends VariableBinding> request = pdu.getVariableBindings();
        int n = request.size();
        int nonRepeaters = Math.min(Math.max(pdu.getNonRepeaters(), 0), n);
        int maxRepetitions = Math.max(pdu.getMaxRepetitions(), 0);
        int limit = Math.min(maxSize, 65000) - 100;
        List<VariableBinding> out = new ArrayList<VariableBinding>();
        for (int i = 0; i < nonRepeaters; i++) {
            OID oid = request.get(i).getOid();
            SnmpVarBind found = next(oid.getValue(), 1);
            out.add(found == null ? new VariableBinding(oid, Null.endOfMibView) : VarConverter.toVariableBinding(found));
        }
        int repeaters = n - nonRepeaters;
        OID[] current = new OID[repeaters];
        boolean[] ended = new boolean[repeaters];
        for (int j = 0; j < repeaters; j++) {
            current[j] = request.get(nonRepeaters + j).getOid();
        }
        for (int r = 0; r < maxRepetitions && repeaters > 0; r++) {
            List<VariableBinding> row = new ArrayList<VariableBinding>();
            boolean allEnded = true;
            for (int j = 0; j < repeaters; j++) {
                SnmpVarBind found = ended[j] ? null : next(current[j].getValue(), 1);
                if (found == null) {
                    ended[j] = true;
                    row.add(new VariableBinding(current[j], Null.endOfMibView));
                } else {
                    allEnded = false;
                    VariableBinding vb = VarConverter.toVariableBinding(found);
                    current[j] = vb.getOid();
                    row.add(vb);
                }
            }
            List<VariableBinding> grown = new ArrayList<VariableBinding>(out);
            grown.addAll(row);
            if (PDU.getBERLength(grown) > limit) {
                break;
            }
            out = grown;
            if (allEnded) {
                break;
            }
        }
        return newResponse(pdu, out, 0, 0);
    }

    private PDU processSet(PDU pdu, int version)
    {
        List<? extends VariableBinding> request = pdu.getVariableBindings();
        int n = request.size();
        Map<RequestHandler, List<Integer>> groups = new LinkedHashMap<RequestHandler, List<Integer>>();
        SnmpVarBind[] varBinds = new SnmpVarBind[n];
        AgentNode[] nodes = new AgentNode[n];
        for (int i = 0; i < n; i++) {
            varBinds[i] = VarConverter.fromVariableBinding(request.get(i));
            Candidate c = locate(request.get(i).getOid().getValue());
            if (c == null) {
                return errorResponse(pdu, version == 0 ? AgentUtil.NO_SUCH_NAME : AgentUtil.NO_CREATION, i + 1);
            }
            groups.computeIfAbsent(c.handler, k -> new ArrayList<Integer>()).add(i);
            nodes[i] = c.node;
        }
        for (Map.Entry<RequestHandler, List<Integer>> g : groups.entrySet()) {
            List<SnmpVarBind> vbs = new ArrayList<SnmpVarBind>();
            List<AgentNode> nds = new ArrayList<AgentNode>();
            for (int i : g.getValue()) {
                vbs.add(varBinds[i]);
                nds.add(nodes[i]);
            }
            Map<Integer, AgentSnmpException> failures = dispatch(PDU.SET, g.getKey(), vbs, nds, version);
            try {
                g.getKey().afterSet();
            } catch (RuntimeException e) {
                OUT.log(Level.WARNING, "Saving after SET failed", e);
            }
            if (!failures.isEmpty()) {
                int first = Collections.min(failures.keySet());
                byte status = failures.get(first).getErrorStatus();
                int s = status & 0xff;
                if (version == 0) {
                    status = AgentUtil.toV1Status(status);
                } else if (s >= 0x80) {
                    status = AgentUtil.NO_CREATION;
                }
                return errorResponse(pdu, status, g.getValue().get(first) + 1);
            }
        }
        return errorResponse(pdu, 0, 0);
    }
}
