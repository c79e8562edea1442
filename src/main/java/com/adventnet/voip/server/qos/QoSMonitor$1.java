package com.adventnet.voip.server.qos;

/* Synthetic class */
class QoSMonitor$1
{
}
