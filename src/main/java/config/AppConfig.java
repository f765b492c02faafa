package config;

/**
 * Resources of the SDK itself: the HTML page that plays a VPAID ad in a WebView.
 */
public class AppConfig {
    /**
     * The VPAID player page. VastAd.buildVpaidTag fills {{IS_TAG_A_URL}} (true when {{VAST_TAG}}
     * is the tag's URL rather than its XML), {{VAST_TAG}}, {{MOAT_DATA}} (a JSON object) and
     * {{MOAT_PARTNER_CODE}}. The page loads the JavaScript VPAID media file of the VAST ad and
     * talks to the app through "pokktbridge://event?params=..." navigations: vjsPlayerReady when
     * the creative has loaded, adStarted, adSkipped, and omWrapperReady or omWrapperFailed in
     * answer to initOMIDSession; a click-through it handles itself is a navigation to its url.
     * The app calls playAd(), pauseAd(), resumeAd(), adInteraction() (after opening a click) and
     * initOMIDSession(config), whose config lists the verification vendors under "vendors".
     * Failures go to the console, which the app logs.
     */
    public static String vpaidTemplate = """
            <!DOCTYPE html>
            <html>
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
            <style>
            html, body { margin: 0; width: 100%; height: 100%; background: #000; overflow: hidden; }
            #video, #slot, #frame { position: absolute; left: 0; top: 0; width: 100%; height: 100%; border: 0; }
            #frame { visibility: hidden; }
            </style>
            </head>
            <body>
            <video id="video" playsinline webkit-playsinline></video>
            <div id="slot"></div>
            <iframe id="frame"></iframe>
            <script type="text/plain" id="vastTag">{{VAST_TAG}}</script>
            <script>
            var isTagAUrl = {{IS_TAG_A_URL}};
            var moatData = {{MOAT_DATA}};
            var moatPartnerCode = "{{MOAT_PARTNER_CODE}}";
            var vpaid = null;

            function bridge(event, params) {
                var url = "pokktbridge://" + event;
                if (params !== undefined) {
                    url += "?params=" + encodeURIComponent(typeof params === "string" ? params : JSON.stringify(params));
                }
                window.location.href = url;
            }

            function loadVast(done) {
                var tag = document.getElementById("vastTag").textContent.trim();
                if (!isTagAUrl) {
                    done(tag);
                    return;
                }
                var request = new XMLHttpRequest();
                request.onload = function () { done(request.responseText); };
                request.onerror = function () { console.error("VAST request failed"); };
                request.open("GET", tag);
                request.send();
            }

            function startVpaid(xml) {
                var vast = new DOMParser().parseFromString(xml, "text/xml");
                var files = vast.getElementsByTagName("MediaFile");
                var src = null;
                for (var i = 0; i < files.length; i++) {
                    if (files[i].getAttribute("apiFramework") === "VPAID"
                            && files[i].getAttribute("type") === "application/javascript") {
                        src = files[i].textContent.trim();
                        break;
                    }
                }
                if (!src) {
                    console.error("no JavaScript VPAID media file");
                    return;
                }
                var parameters = vast.getElementsByTagName("AdParameters");
                var adParameters = parameters.length > 0 ? parameters[0].textContent : "";
                var clicks = vast.getElementsByTagName("ClickThrough");
                var clickThrough = clicks.length > 0 ? clicks[0].textContent.trim() : "";
                var frame = document.getElementById("frame");
                var script = frame.contentWindow.document.createElement("script");
                script.onload = function () {
                    vpaid = frame.contentWindow.getVPAIDAd();
                    vpaid.subscribe(function () { bridge("vjsPlayerReady"); }, "AdLoaded");
                    vpaid.subscribe(function () { bridge("adStarted"); }, "AdStarted");
                    vpaid.subscribe(function () { bridge("adSkipped"); }, "AdSkipped");
                    vpaid.subscribe(function (message) { console.error("VPAID error " + message); }, "AdError");
                    vpaid.subscribe(function (url, id, playerHandles) {
                        url = url || clickThrough;
                        if (playerHandles && url) { window.location.href = url; }
                    }, "AdClickThru");
                    vpaid.initAd(window.innerWidth, window.innerHeight, "normal", -1,
                            { AdParameters: adParameters },
                            { slot: document.getElementById("slot"), videoSlot: document.getElementById("video"), videoSlotCanAutoPlay: true });
                };
                script.onerror = function () { console.error("VPAID script failed to load"); };
                script.src = src;
                frame.contentWindow.document.body.appendChild(script);
            }

            function playAd() { if (vpaid) { vpaid.startAd(); } }
            function pauseAd() { if (vpaid) { vpaid.pauseAd(); } }
            function resumeAd() { if (vpaid) { vpaid.resumeAd(); } }
            function adInteraction() { pauseAd(); }
            // Loads the vendors' verification scripts: ready once all have loaded, failed when one
            // cannot load or there is none.
            function initOMIDSession(config) {
                var vendors = (config && config.vendors) || [];
                var pending = vendors.length;
                var failed = false;
                if (pending === 0) {
                    bridge("omWrapperFailed");
                    return;
                }
                vendors.forEach(function (vendor) {
                    var script = document.createElement("script");
                    script.onload = function () {
                        pending--;
                        if (pending === 0 && !failed) { bridge("omWrapperReady"); }
                    };
                    script.onerror = function () {
                        if (!failed) { failed = true; bridge("omWrapperFailed"); }
                    };
                    script.src = vendor.javascriptResourceUrl;
                    document.head.appendChild(script);
                });
            }

            loadVast(startVpaid);
            </script>
            </body>
            </html>
            """;
}
