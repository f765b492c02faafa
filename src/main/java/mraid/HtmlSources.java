/*
 * Holds a self-contained player page as one text block. The host calls prepareIMA, then
 * initIMAWithTag with either a URL that the page fetches or inline VAST XML, then playAd. The page
 * uses the first MediaFile and the Linear skipoffset. It turns the video element's events into
 * adEvent bridge calls: loaded, start, each quartile once, pause (not at the end), skip, complete
 * and allAdsCompleted, or adError when the tag, the fetch or playback fails.
 */
package mraid;

/**
 * The IMA page that VideoAdFragment loads. It speaks the fragment's bridge: each event is a
 * navigation to pokktbridge://EVENT?params=VALUE. Google's IMA library is not loaded from the
 * network: the page reads the tag's VAST itself and plays its media file in a video element.
 */
public final class HtmlSources {
    /**
     * skipoffset is read only as hh:mm:ss, e.g. 00:00:05.5 gives 5.5 seconds; a percentage or a
     * missing attribute gives -1, and the skip button never shows. Each timeupdate sends at most
     * one quartile, so a jump past several sends the rest on later updates. A tag counts as a URL
     * only when it starts with http; a fetch with any status but 200 reports adError. Skipping
     * pauses the video, so a pause event follows the skip.
     */
    public static final String IMA_HTML_SOURCE = """
            <!DOCTYPE html>
            <html><head><meta name="viewport" content="width=device-width, initial-scale=1">
            <style>html,body{margin:0;height:100%;background:#000}
            video{width:100%;height:100%}
            #skip{position:absolute;right:8px;bottom:8px;display:none;padding:8px 12px;
            background:#222;color:#fff;border:1px solid #fff;font:16px sans-serif}</style></head>
            <body><video id="video" playsinline></video><button id="skip">Skip</button>
            <script>
            var video = document.getElementById('video');
            var skipButton = document.getElementById('skip');
            var skipOffset = -1, quartile = 0, debug = false;
            function send(event, params) {
              var url = 'pokktbridge://' + event + (params === undefined ? '' : '?params=' + encodeURIComponent(params));
              if (debug) console.log(url);
              window.location.href = url;
            }
            function adEvent(name) { send('adEvent', name); }
            function prepareIMA(isDebug) { debug = isDebug; send('wrapperPrepared'); }
            function seconds(text) {
              var p = (text || '').trim().split(':');
              return p.length === 3 ? (+p[0]) * 3600 + (+p[1]) * 60 + parseFloat(p[2]) : -1;
            }
            function load(xml) {
              var doc = new DOMParser().parseFromString(xml, 'text/xml');
              var media = doc.querySelector('MediaFile');
              if (!media) { adEvent('adError'); return; }
              var linear = doc.querySelector('Linear');
              skipOffset = linear ? seconds(linear.getAttribute('skipoffset')) : -1;
              video.src = media.textContent.trim();
              adEvent('loaded');
            }
            function initIMAWithTag(tag, autoPlay) {
              if (tag.indexOf('http') !== 0) { load(tag); return; }
              var request = new XMLHttpRequest();
              request.onload = function () { request.status === 200 ? load(request.responseText) : adEvent('adError'); };
              request.onerror = function () { adEvent('adError'); };
              request.open('GET', tag);
              request.send();
            }
            function playAd() { video.play().then(function () { adEvent('start'); }, function () { adEvent('adError'); }); }
            video.ontimeupdate = function () {
              var share = video.currentTime / video.duration, names = ['firstquartile', 'midpoint', 'thirdquartile'];
              if (quartile < 3 && share >= (quartile + 1) / 4) adEvent(names[quartile++]);
              if (skipOffset >= 0 && video.currentTime >= skipOffset) skipButton.style.display = 'block';
            };
            video.onended = function () { adEvent('complete'); adEvent('allAdsCompleted'); };
            video.onerror = function () { adEvent('adError'); };
            video.onpause = function () { if (!video.ended) adEvent('pause'); };
            skipButton.onclick = function () { video.pause(); adEvent('skip'); adEvent('allAdsCompleted'); };
            </script></body></html>
            """;
}
