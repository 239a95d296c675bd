/*
 * Feeds the ONVIF parser canned SOAP replies: a PullMessages response, a fault and a GetProfiles
 * response, plus a check of Xml.escape. The events reply mixes prefixed and unprefixed element
 * names, so the parser has to find elements by local name whatever prefix they carry.
 */
package dev.a17.bridavex.link

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OnvifTest {
    @Test
    fun eventsAreReadWhateverPrefixTheCameraUses() {
        // The first message uses wsnt:/tt: prefixes, PropertyOperation Changed and IsMotion true;
        // the second uses bare names, Initialized and LogicalState false.
        val pulled = """<?xml version="1.0"?>
<env:Envelope xmlns:env="http://www.w3.org/2003/05/soap-envelope" xmlns:wsnt="http://docs.oasis-open.org/wsn/b-2"
  xmlns:tt="http://www.onvif.org/ver10/schema"><env:Body><tev:PullMessagesResponse xmlns:tev="http://www.onvif.org/ver10/events/wsdl">
 <wsnt:NotificationMessage><wsnt:Topic Dialect="x">tns1:RuleEngine/CellMotionDetector/Motion</wsnt:Topic>
  <wsnt:Message><tt:Message UtcTime="2024-01-01T00:00:00Z" PropertyOperation="Changed">
   <tt:Source><tt:SimpleItem Name="VideoSourceToken" Value="src0"/></tt:Source>
   <tt:Data><tt:SimpleItem Name="IsMotion" Value="true"/></tt:Data></tt:Message></wsnt:Message></wsnt:NotificationMessage>
 <NotificationMessage><Topic>tns1:Device/Trigger/DigitalInput</Topic>
  <Message><Message PropertyOperation="Initialized"><Data><SimpleItem Name="LogicalState" Value="false"/></Data></Message></Message>
 </NotificationMessage></tev:PullMessagesResponse></env:Body></env:Envelope>"""
        // Destructuring takes the first two events in document order.
        val (motion, input) = Onvif.events(pulled)
        assertEquals("tns1:RuleEngine/CellMotionDetector/Motion", motion.topic)
        assertTrue(motion.changed)
        assertEquals(mapOf("VideoSourceToken" to "src0"), motion.source)
        assertTrue(motion.isTrigger)
        // Initialized is not Changed, so changed is false, and the false LogicalState leaves
        // isTrigger false as well.
        assertFalse(input.changed)
        assertFalse(input.isTrigger)
        // Text that is not XML gives an empty list instead of throwing.
        assertTrue(Onvif.events("not xml").isEmpty())
    }

    @Test
    fun faultsProfilesAndEscapedValues() {
        val fault = """<s:Envelope xmlns:s="http://www.w3.org/2003/05/soap-envelope"><s:Body><s:Fault>
            <s:Code><s:Value>s:Sender</s:Value><s:Subcode><s:Value>ter:NotAuthorized</s:Value></s:Subcode></s:Code>
            <s:Reason><s:Text xml:lang="en">Sender not Authorized</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>"""
        assertEquals("Sender not Authorized", Onvif.fault(fault))
        // This fault carries the ter:NotAuthorized subcode and a "not Authorized" reason, and it
        // counts as unauthorized.
        assertTrue(Onvif.unauthorized(fault))
        // Well-formed XML with no Fault element yields null.
        assertNull(Onvif.fault("<a><b/></a>"))

        // There are three profiles: a complete H264 one, a JPEG one that has only an encoding, and
        // one with a name but no token.
        val profiles = """<Envelope><Body><trt:GetProfilesResponse xmlns:trt="urn:trt" xmlns:tt="urn:tt">
            <trt:Profiles token="main"><tt:Name>Main</tt:Name><tt:VideoSourceConfiguration><tt:SourceToken>v0</tt:SourceToken></tt:VideoSourceConfiguration>
              <tt:VideoEncoderConfiguration><tt:Encoding>H264</tt:Encoding><tt:Resolution><tt:Width>1920</tt:Width><tt:Height>1080</tt:Height></tt:Resolution></tt:VideoEncoderConfiguration></trt:Profiles>
            <trt:Profiles token="jpg"><tt:VideoEncoderConfiguration><tt:Encoding>JPEG</tt:Encoding></tt:VideoEncoderConfiguration></trt:Profiles>
            <trt:Profiles><tt:Name>no token</tt:Name></trt:Profiles></trt:GetProfilesResponse></Body></Envelope>"""
        // Only the first profile is kept, with its fields in the order token, name, source token,
        // encoding, width, height.
        assertEquals(listOf(Onvif.Profile("main", "Main", "v0", "H264", 1920, 1080)), Onvif.profiles(profiles))

        // Each of the five XML special characters is replaced, and the ampersand is not escaped
        // twice.
        assertEquals("a&amp;b&lt;c&gt;&quot;&apos;", Xml.escape("a&b<c>\"'"))
    }
}
