/*
 * Builds complete HTML pages, as Java strings, for four simulated ad formats: a 50px scrolling
 * banner, a full-screen interstitial, a timed rewarded page and a timed match-3 mini-game that
 * also grants a reward. Each getter splices the caller's adId into a fixed text block, passes the
 * whole page to trimIndent and returns what that call returns. Nothing is kept on the
 * Java side between calls. All behaviour lives in the inline CSS and script. The three full-screen
 * pages report back by calling closeAd, onAdClicked and onRewardEarned on a global JavaScript
 * object named Android, so whatever loads them must expose an object under that name, or those
 * calls throw inside the page.
 */
package adsmanager.core.mediation.wildMediation;

import org.jetbrains.annotations.NotNull;

import kotlin.text.StringsKt;

/**
 * Holds the page templates and no mutable state, so each getter's result depends only on its adId
 * argument and on what trimIndent does with the assembled text. The getters are instance
 * methods, so callers reach them through INSTANCE rather than through the class.
 */
public final class WildHTMLAds {
    /**
     * Created once, when the class is initialised. Because the constructor is private, this
     * constant is the only way to reach the getters.
     */
    @NotNull
    public static final WildHTMLAds INSTANCE = new WildHTMLAds();

    /**
     * Private, so no code outside this class can make a second instance, and INSTANCE stays the
     * only one.
     */
    private WildHTMLAds() {}

    /**
     * Returns a 50px-high banner page with two parts: a fixed info block on the left that shows
     * the adId, and a carousel on the right that scrolls six labelled icon tiles without end. The
     * track holds the six tiles twice, in the same order. The scroll animation moves the track
     * from translateX(0) to -50% over 10s, linear, and then restarts, so each restart begins where
     * the second copy has taken the first copy's place and the loop shows no obvious jump. The
     * page has no script and never calls the Android object; it only renders.
     */
    @NotNull
    public final String getBannerAd(@NotNull String adId) {

        // The first text block ends in a backslash, which in a Java text block joins the following
        // line, so the string ends exactly at title=" with no newline or indentation inside the
        // attribute value. adId is then spliced in twice: once as the title attribute, closed by
        // the escaped quote and the angle bracket, and once as the visible text. The second text
        // block opens with the newline before </div>. The Unicode escapes in the markup are
        // translated by the Java compiler, and each surrogate pair becomes one icon character. A
        // null adId would be concatenated as the text null.
        return StringsKt.trimIndent( """
        
        <!DOCTYPE html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no">
            <style>
                * {
                    margin: 0;
                    padding: 0;
                    box-sizing: border-box;
                }
                
                body {
                    font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
                    background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
                    height: 50px;
                    display: flex;
                    align-items: center;
                    overflow: hidden;
                    color: white;
                }
                
                .banner-container {
                    display: flex;
                    align-items: center;
                    width: 100%;
                    padding: 0 10px;
                    gap: 10px;
                }
                
                .banner-info {
                    display: flex;
                    flex-direction: column;
                    min-width: 80px;
                    flex-shrink: 0;
                }
                
                .banner-title {
                    font-size: 11px;
                    font-weight: 700;
                    letter-spacing: 0.5px;
                    text-transform: uppercase;
                    margin-bottom: 2px;
                }
                
                .banner-adunit {
                    font-size: 8px;
                    opacity: 0.8;
                    font-family: monospace;
                    white-space: nowrap;
                    overflow: hidden;
                    text-overflow: ellipsis;
                }
                
                .carousel-container {
                    flex: 1;
                    overflow: hidden;
                    position: relative;
                    height: 40px;
                }
                
                .carousel-track {
                    display: flex;
                    gap: 8px;
                    width: max-content;
                    padding-right: 8px;
                    animation: scroll 10s linear infinite;
                }
                
                @keyframes scroll {
                    0% {
                        transform: translateX(0);
                    }
                    100% {
                        transform: translateX(-50%);
                    }
                }
                
                .icon-item {
                    display: flex;
                    flex-direction: column;
                    align-items: center;
                    justify-content: center;
                    min-width: 50px;
                    background: rgba(255, 255, 255, 0.15);
                    border-radius: 8px;
                    padding: 5px;
                    backdrop-filter: blur(10px);
                }
                
                .icon {
                    font-size: 20px;
                    margin-bottom: 2px;
                }
                
                .icon-label {
                    font-size: 7px;
                    opacity: 0.9;
                    text-transform: uppercase;
                    letter-spacing: 0.3px;
                }
            </style>
        </head>
        <body>
            <div class="banner-container">
                <div class="banner-info">
                    <div class="banner-title">Banner</div>
                    <div class="banner-adunit" title="\
    """ + adId + "\">" + adId + """
    </div>
                </div>
                
                <div class="carousel-container">
                    <div class="carousel-track">
                        <div class="icon-item">
                            <div class="icon">\ud83c\udfae</div>
                            <div class="icon-label">Game</div>
                        </div>
                        <div class="icon-item">
                            <div class="icon">\ud83c\udfb5</div>
                            <div class="icon-label">Music</div>
                        </div>
                        <div class="icon-item">
                            <div class="icon">\ud83d\udcf1</div>
                            <div class="icon-label">App</div>
                        </div>
                        <div class="icon-item">
                            <div class="icon">\ud83c\udfac</div>
                            <div class="icon-label">Video</div>
                        </div>
                        <div class="icon-item">
                            <div class="icon">\ud83d\udecd\ufe0f</div>
                            <div class="icon-label">Shop</div>
                        </div>
                        <div class="icon-item">
                            <div class="icon">\u26bd</div>
                            <div class="icon-label">Sport</div>
                        </div>
                        <!-- Duplicate for seamless loop -->
                        <div class="icon-item">
                            <div class="icon">\ud83c\udfae</div>
                            <div class="icon-label">Game</div>
                        </div>
                        <div class="icon-item">
                            <div class="icon">\ud83c\udfb5</div>
                            <div class="icon-label">Music</div>
                        </div>
                        <div class="icon-item">
                            <div class="icon">\ud83d\udcf1</div>
                            <div class="icon-label">App</div>
                        </div>
                        <div class="icon-item">
                            <div class="icon">\ud83c\udfac</div>
                            <div class="icon-label">Video</div>
                        </div>
                        <div class="icon-item">
                            <div class="icon">\ud83d\udecd\ufe0f</div>
                            <div class="icon-label">Shop</div>
                        </div>
                        <div class="icon-item">
                            <div class="icon">\u26bd</div>
                            <div class="icon-label">Sport</div>
                        </div>
                    </div>
                </div>
            </div>
        </body>
        </html>
    """);
    }

    /**
     * Returns a full-screen interstitial page with a close button, the adId and an action button
     * that shows a random number. The close button works from the first frame and calls
     * Android.closeAd. The action button computes Math.floor(Math.random() * 1000) + 1, a whole
     * number from 1 to 1000; for example, a draw of 0.4567 gives floor(456.7) + 1 = 457. It shows
     * that number and passes it to Android.onAdClicked. The body's background is declared three
     * times: a CSS engine keeps the last declaration it accepts, so an engine without gradient
     * support still gets the plain colour.
     */
    @NotNull
    public final String getInterstitialAd(@NotNull String adId) {

        // The body gets the landscape class only when innerWidth is strictly greater than
        // innerHeight: 800 by 400 gets it, 500 by 500 does not. The body.landscape rules then
        // shrink the layout. The check runs 100ms after load, 300ms after each orientationchange,
        // 100ms after each resize, and every 500ms, so the class catches up even if an event is
        // missed or fires before the viewport has its new size. The touchmove listener is
        // registered with passive false, because a passive listener cannot cancel the event. The
        // Ad ID line ends in \s and then a backslash: \s keeps a space that text blocks would
        // otherwise strip, and the backslash joins the line, giving Ad ID, a space, then adId.
        return StringsKt.trimIndent("""
            <!DOCTYPE html>
            <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no, viewport-fit=cover">
                <style>
                    * {
                        margin: 0;
                        padding: 0;
                        box-sizing: border-box;
                    }
                    
                    html, body {
                        margin: 0;
                        padding: 0;
                        width: 100%;
                        height: 100%;
                        overflow: hidden;
                    }
                    
                    body {
                        font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
                        background-color: #667eea;
                        background: -webkit-linear-gradient(135deg, #667eea 0%, #764ba2 100%);
                        background: linear-gradient(135deg, #667eea 0%, #764ba2 100%);
                        min-height: 100vh;
                        min-width: 100vw;
                        display: flex;
                        justify-content: center;
                        align-items: center;
                        color: white;
                    }
                    
                    /* Landscape mode via class */
                    body.landscape .container {
                        padding: 20px;
                        max-width: 70%;
                    }
                    
                    body.landscape .emoji {
                        font-size: 60px;
                        margin-bottom: 15px;
                    }
                    
                    body.landscape h1 {
                        font-size: 24px;
                        margin-bottom: 10px;
                    }
                    
                    body.landscape .subtitle {
                        font-size: 14px;
                        margin-bottom: 15px;
                    }
                    
                    body.landscape .ad-info {
                        padding: 10px;
                        margin-bottom: 15px;
                        font-size: 12px;
                    }
                    
                    body.landscape .action-btn {
                        padding: 12px 30px;
                        font-size: 16px;
                    }
                    
                    body.landscape #randomNumber {
                        font-size: 36px;
                        margin: 10px 0;
                    }
                    
                    body.landscape .close-btn {
                        top: 15px;
                        right: 15px;
                        width: 40px;
                        height: 40px;
                        font-size: 28px;
                    }
                    
                    .close-btn {
                        position: absolute;
                        top: 20px;
                        right: 20px;
                        font-size: 36px;
                        font-weight: bold;
                        color: white;
                        cursor: pointer;
                        width: 50px;
                        height: 50px;
                        display: flex;
                        align-items: center;
                        justify-content: center;
                        background: rgba(0, 0, 0, 0.3);
                        border-radius: 50%;
                        transition: all 0.3s ease;
                        z-index: 1000;
                        -webkit-tap-highlight-color: transparent;
                    }
                    
                    .close-btn:active {
                        background: rgba(0, 0, 0, 0.5);
                        transform: scale(0.95);
                    }
                    
                    .container {
                        text-align: center;
                        padding: 40px;
                        max-width: 90%;
                    }
                    
                    .emoji {
                        font-size: 80px;
                        margin-bottom: 20px;
                        animation: bounce 2s infinite;
                    }
                    
                    @keyframes bounce {
                        0%, 100% { transform: translateY(0); }
                        50% { transform: translateY(-20px); }
                    }
                    
                    h1 {
                        font-size: 32px;
                        margin-bottom: 20px;
                        font-weight: 600;
                    }
                    
                    .subtitle {
                        font-size: 18px;
                        opacity: 0.9;
                        margin-bottom: 30px;
                        line-height: 1.5;
                    }
                    
                    .ad-info {
                        background: rgba(255, 255, 255, 0.1);
                        padding: 15px;
                        border-radius: 12px;
                        margin-bottom: 30px;
                        font-size: 14px;
                    }
                    
                    .action-btn {
                        background: white;
                        color: #667eea;
                        border: none;
                        padding: 18px 40px;
                        font-size: 18px;
                        font-weight: 600;
                        border-radius: 30px;
                        cursor: pointer;
                        transition: all 0.3s ease;
                        box-shadow: 0 4px 15px rgba(0, 0, 0, 0.2);
                        -webkit-tap-highlight-color: transparent;
                        width: 80%;
                        max-width: 300px;
                    }
                    
                    .action-btn:active {
                        transform: scale(0.95);
                        box-shadow: 0 2px 10px rgba(0, 0, 0, 0.2);
                    }
                    
                    #randomNumber {
                        font-size: 48px;
                        font-weight: bold;
                        margin: 20px 0;
                        color: #FFD700;
                        text-shadow: 2px 2px 4px rgba(0, 0, 0, 0.3);
                    }
                    
                </style>
            </head>
            <body>
                <div class="close-btn" onclick="closeAd()">\u2715</div>
                
                <div class="container">
                    <div class="emoji">\ud83c\udfae</div>
                    <h1>Test Interstitial Ad</h1>
                    <p class="subtitle">This is a simulated interstitial ad using WebView technology</p>
                    
                    <div class="ad-info">
                        <div>Ad ID:\s\
    """ + adId + """
    </div>
                        <div style="margin-top: 5px; font-size: 12px; opacity: 0.8;">
                            Powered by Test Mediation
                        </div>
                    </div>
                    
                    <div id="randomNumber"></div>
                    
                    <button class="action-btn" onclick="generateRandomNumber()">
                        \ud83c\udfb2 Generate Random Number
                    </button>
                </div>
                
                <script>
                    function closeAd() {
                        Android.closeAd();
                    }
                    
                    function generateRandomNumber() {
                        const randomNum = Math.floor(Math.random() * 1000) + 1;
                        document.getElementById('randomNumber').textContent = randomNum;
                        Android.onAdClicked(randomNum);
                    }
                    
                    // Check and apply orientation
                    function checkOrientation() {
                        const isLandscape = window.innerWidth > window.innerHeight;
                        console.log('Orientation check - Width:', window.innerWidth, 'Height:', window.innerHeight, 'Landscape:', isLandscape);
                        
                        if (isLandscape) {
                            document.body.classList.add('landscape');
                        } else {
                            document.body.classList.remove('landscape');
                        }
                    }
                    
                    // Apply orientation immediately
                    setTimeout(checkOrientation, 100);
                    
                    // Listen for orientation changes
                    window.addEventListener('orientationchange', () => {
                        console.log('orientationchange event');
                        setTimeout(checkOrientation, 300);
                    });
                    
                    window.addEventListener('resize', () => {
                        console.log('resize event');
                        setTimeout(checkOrientation, 100);
                    });
                    
                    // Poll orientation every 500ms as fallback
                    setInterval(checkOrientation, 500);
                    
                    // Prevent accidental navigation
                    document.addEventListener('touchmove', function(e) {
                        e.preventDefault();
                    }, { passive: false });
                </script>
            </body>
            </html>
    """);
    }

    /**
     * Returns a rewarded page that counts down five seconds, then grants the reward and allows
     * closing. The close button starts at half opacity with pointer-events none, so taps pass
     * through it and closeAd cannot run until the countdown adds the active class. Each 1000ms
     * tick lowers timeLeft, shows it and redraws the ring. When timeLeft reaches 0, the interval
     * is cleared before anything else, so Android.onRewardEarned runs once per page load; the
     * number is also replaced by a single escaped mark and the close button becomes tappable.
     * Learn More calls Android.onAdClicked(0) at any time, before or after the reward.
     */
    @NotNull
    public final String getNonPlayableRewardedAd(@NotNull String adId) {
        // The ring is an SVG circle of radius 90. Its circumference, 2 × π × 90 ≈ 565.48, is used
        // as both stroke-dasharray and the starting stroke-dashoffset, so one dash covers the
        // whole circle and starts fully hidden. updateProgress sets the offset to circumference ×
        // (1 − (totalTime − timeLeft) / totalTime). After the first tick, timeLeft is 4, progress
        // is 0.2 and the offset is 565.48 × 0.8 ≈ 452.38, which shows a fifth of the ring; at 0
        // the offset is 0 and the ring is full. The 1s linear transition matches the 1000ms tick.
        // timeLeft, totalTime and the 5 shown in the markup have to change together.
        return StringsKt.trimIndent("""
        <!DOCTYPE html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no, viewport-fit=cover">
            <style>
                * {
                    margin: 0;
                    padding: 0;
                    box-sizing: border-box;
                }
                
                body {
                    font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
                    /* VIDEO AD - GREEN/TEAL gradient (VERY DIFFERENT from playable!) */
                    background: linear-gradient(135deg, #11998e 0%, #38ef7d 100%);
                    height: 100vh;
                    display: flex;
                    flex-direction: column;
                    justify-content: center;
                    align-items: center;
                    color: white;
                    overflow: hidden;
                }
                
                .close-btn {
                    position: absolute;
                    top: 20px;
                    right: 20px;
                    font-size: 36px;
                    font-weight: bold;
                    color: white;
                    cursor: pointer;
                    width: 50px;
                    height: 50px;
                    display: flex;
                    align-items: center;
                    justify-content: center;
                    background: rgba(0, 0, 0, 0.3);
                    border-radius: 50%;
                    z-index: 1000;
                    opacity: 0.5;
                    pointer-events: none;
                    transition: all 0.3s;
                }
                
                .close-btn.active {
                    opacity: 1;
                    pointer-events: auto;
                    background: rgba(0, 0, 0, 0.5);
                    box-shadow: 0 0 20px rgba(255, 255, 255, 0.5);
                }
                
                .container {
                    text-align: center;
                    padding: 40px;
                }
                
                .video-icon {
                    font-size: 100px;
                    margin-bottom: 30px;
                    animation: float 3s ease-in-out infinite;
                }
                
                @keyframes float {
                    0%, 100% { transform: translateY(0); }
                    50% { transform: translateY(-20px); }
                }
                
                .title {
                    font-size: 32px;
                    font-weight: bold;
                    margin-bottom: 15px;
                }
                
                .subtitle {
                    font-size: 18px;
                    opacity: 0.9;
                    margin-bottom: 30px;
                }
                
                .ad-info {
                    background: rgba(255, 255, 255, 0.15);
                    padding: 12px;
                    border-radius: 12px;
                    margin-bottom: 30px;
                    font-size: 12px;
                    backdrop-filter: blur(10px);
                    max-width: 300px;
                    margin-left: auto;
                    margin-right: auto;
                }
                
                .ad-info-label {
                    font-size: 10px;
                    opacity: 0.7;
                    text-transform: uppercase;
                    letter-spacing: 0.5px;
                    margin-bottom: 3px;
                }
                
                .ad-info-value {
                    font-family: monospace;
                    font-size: 11px;
                }
                
                .timer-container {
                    background: rgba(255, 255, 255, 0.2);
                    padding: 30px 50px;
                    border-radius: 20px;
                    margin-bottom: 30px;
                    backdrop-filter: blur(10px);
                }
                
                .timer {
                    font-size: 72px;
                    font-weight: bold;
                    font-family: 'Courier New', monospace;
                    text-shadow: 2px 2px 8px rgba(0, 0, 0, 0.3);
                }
                
                .progress-ring {
                    width: 200px;
                    height: 200px;
                    margin: 0 auto 30px;
                }
                
                .progress-ring-circle {
                    stroke: rgba(255, 255, 255, 0.3);
                    fill: transparent;
                    stroke-width: 8;
                }
                
                .progress-ring-circle-fill {
                    stroke: white;
                    fill: transparent;
                    stroke-width: 8;
                    stroke-linecap: round;
                    transform: rotate(-90deg);
                    transform-origin: 50% 50%;
                    transition: stroke-dashoffset 1s linear;
                }
                
                .learn-more-btn {
                    background: white;
                    color: #11998e;
                    border: none;
                    padding: 15px 40px;
                    font-size: 16px;
                    font-weight: 600;
                    border-radius: 30px;
                    cursor: pointer;
                    box-shadow: 0 4px 15px rgba(0, 0, 0, 0.2);
                    margin-top: 20px;
                    transition: all 0.3s ease;
                }
                
                .learn-more-btn:active {
                    transform: scale(0.95);
                    box-shadow: 0 2px 10px rgba(0, 0, 0, 0.2);
                }
            </style>
        </head>
        <body>
            <div class="close-btn" id="closeBtn" onclick="closeAd()">\u2715</div>
            
            <div class="container">
                <div class="video-icon">\ud83d\udcf9</div>
                <div class="title">Video Rewarded Ad</div>
                <div class="subtitle">Watch to earn your reward</div>
                
                <div class="ad-info">
                    <div class="ad-info-label">Ad Unit</div>
                    <div class="ad-info-value">\
    """ + adId + """
    </div>
                </div>
                
                <svg class="progress-ring">
                    <circle class="progress-ring-circle" cx="100" cy="100" r="90"/>
                    <circle class="progress-ring-circle-fill" id="progressCircle"\s
                            cx="100" cy="100" r="90"
                            stroke-dasharray="565.48" stroke-dashoffset="565.48"/>
                </svg>
                
                <div class="timer-container">
                    <div class="timer" id="timer">5</div>
                </div>
                
                <button class="learn-more-btn" onclick="onLearnMoreClicked()">\ud83d\udd17 Learn More</button>
            </div>
            
            <script>
                let timeLeft = 5;
                const totalTime = 5;
                const circumference = 565.48;
                const progressCircle = document.getElementById('progressCircle');
                const timerDisplay = document.getElementById('timer');
                const closeBtn = document.getElementById('closeBtn');
                
                function updateProgress() {
                    const progress = (totalTime - timeLeft) / totalTime;
                    const offset = circumference * (1 - progress);
                    progressCircle.style.strokeDashoffset = offset;
                }
                
                const countdown = setInterval(() => {
                    timeLeft--;
                    timerDisplay.textContent = timeLeft;
                    updateProgress();
                    
                    if (timeLeft <= 0) {
                        clearInterval(countdown);
                        timerDisplay.textContent = '\u2713';
                        // Activate close button
                        closeBtn.classList.add('active');
                        // Automatically grant reward when timer completes
                        Android.onRewardEarned();
                    }
                }, 1000);
                
                function closeAd() {
                    // Always call closeAd to properly close the ad
                    Android.closeAd();
                }
                
                function onLearnMoreClicked() {
                    Android.onAdClicked(0);
                }
            </script>
        </body>
        </html>
    """);
    }

    /**
     * Returns a rewarded page with a 6 by 6 match-3 grid filled from five gem symbols, plus a
     * five-second countdown. At 0, the countdown hides itself, activates the close button and
     * calls Android.onRewardEarned once. The reward depends only on the timer; score and swipes
     * never affect it. A swipe is read from touchstart to touchend on one tile. The longer axis
     * sets the direction, a tie counts as vertical, and a move under 30px on both axes is ignored.
     * For example, a swipe from (100, 100) to (140, 110) has deltas of 40 and 10, so the tile
     * swaps with its right neighbour, unless it is already in column 5.
     */
    @NotNull
    public final String getPlayableRewardedAd(@NotNull String adId) {

        // isProcessing is set by swapGems and cleared only when a step finds no run, so touches
        // are ignored for the whole swap, check, clear and drop cascade. 300ms after a swap,
        // findMatches scans every row and column for three equal neighbours. A run of four yields
        // overlapping triples, and the findIndex filter keeps only the first copy of each cell. If
        // there is no run, the swap is undone. Otherwise, removeMatches plays the 0.5s animation,
        // sets the cells to null and adds one to score per cascade step, not per gem. dropGems
        // then packs each column downward: rows 0 to 5 holding A, B, null, null, C, D become two
        // random gems above A, B, C, D, and the board is checked again 300ms later.
        return StringsKt.trimIndent("""
        <!DOCTYPE html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no, viewport-fit=cover">
            <style>
                * {
                    margin: 0;
                    padding: 0;
                    box-sizing: border-box;
                    user-select: none;
                    -webkit-user-select: none;
                }
                
                body {
                    font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif;
                    background: linear-gradient(135deg, #FF6B6B 0%, #FFE66D 100%);
                    height: 100vh;
                    display: flex;
                    flex-direction: column;
                    justify-content: center;
                    align-items: center;
                    color: white;
                    overflow: hidden;
                }
                
                .close-btn {
                    position: absolute;
                    top: 20px;
                    right: 20px;
                    font-size: 36px;
                    font-weight: bold;
                    color: white;
                    cursor: pointer;
                    width: 50px;
                    height: 50px;
                    display: flex;
                    align-items: center;
                    justify-content: center;
                    background: rgba(0, 0, 0, 0.3);
                    border-radius: 50%;
                    z-index: 1000;
                    opacity: 0.5;
                    pointer-events: none;
                    transition: all 0.3s;
                }
                
                .close-btn.active {
                    opacity: 1;
                    pointer-events: auto;
                    background: rgba(0, 0, 0, 0.5);
                    box-shadow: 0 0 20px rgba(255, 255, 255, 0.5);
                }
                
                .timer-display {
                    position: absolute;
                    top: 20px;
                    right: 80px;
                    font-size: 24px;
                    font-weight: bold;
                    color: white;
                    padding: 10px 20px;
                    background: rgba(0, 0, 0, 0.3);
                    border-radius: 25px;
                    z-index: 1000;
                    display: flex;
                    align-items: center;
                    gap: 8px;
                }
                
                .header {
                    text-align: center;
                    margin-bottom: 15px;
                }
                
                .title {
                    font-size: 24px;
                    font-weight: bold;
                    margin-bottom: 8px;
                }
                
                .subtitle {
                    font-size: 14px;
                    opacity: 0.9;
                    margin-bottom: 10px;
                }
                
                .ad-info {
                    background: rgba(255, 255, 255, 0.15);
                    padding: 8px;
                    border-radius: 8px;
                    margin-bottom: 10px;
                    font-size: 10px;
                    backdrop-filter: blur(10px);
                }
                
                .ad-info-label {
                    font-size: 9px;
                    opacity: 0.7;
                    text-transform: uppercase;
                }
                
                .ad-info-value {
                    font-family: monospace;
                    font-size: 10px;
                }
                
                .game-container {
                    background: rgba(255, 255, 255, 0.2);
                    padding: 15px;
                    border-radius: 20px;
                    box-shadow: 0 8px 32px rgba(0, 0, 0, 0.2);
                }
                
                .grid {
                    display: grid;
                    grid-template-columns: repeat(6, 45px);
                    grid-template-rows: repeat(6, 45px);
                    gap: 4px;
                    background: rgba(0, 0, 0, 0.2);
                    padding: 8px;
                    border-radius: 12px;
                }
                
                .gem {
                    width: 45px;
                    height: 45px;
                    display: flex;
                    align-items: center;
                    justify-content: center;
                    font-size: 32px;
                    background: rgba(255, 255, 255, 0.3);
                    border-radius: 8px;
                    cursor: pointer;
                    transition: transform 0.2s, background 0.2s, box-shadow 0.2s;
                    user-select: none;
                    -webkit-user-select: none;
                    touch-action: none;
                }
                
                .gem.selected {
                    transform: scale(1.15);
                    background: rgba(255, 255, 255, 0.6);
                    box-shadow: 0 0 20px rgba(255, 255, 255, 0.9);
                }
                
                .gem.matched {
                    animation: match 0.5s ease-out;
                }
                
                @keyframes match {
                    0% { transform: scale(1); opacity: 1; }
                    50% { transform: scale(1.3) rotate(180deg); opacity: 0.5; }
                    100% { transform: scale(0); opacity: 0; }
                }
                
                .score {
                    margin-top: 15px;
                    text-align: center;
                    font-size: 20px;
                    font-weight: bold;
                }
                
                .learn-more-btn {
                    position: absolute;
                    bottom: 30px;
                    left: 50%;
                    transform: translateX(-50%);
                    background: white;
                    color: #FF6B6B;
                    border: none;
                    padding: 15px 40px;
                    font-size: 16px;
                    font-weight: 600;
                    border-radius: 30px;
                    cursor: pointer;
                    box-shadow: 0 4px 15px rgba(0, 0, 0, 0.2);
                    z-index: 1000;
                    transition: all 0.3s ease;
                }
                
                .learn-more-btn:active {
                    transform: translateX(-50%) scale(0.95);
                    box-shadow: 0 2px 10px rgba(0, 0, 0, 0.2);
                }
            </style>
        </head>
        <body>
            <div class="timer-display">
                <span>\u23f1\ufe0f</span>
                <span id="timer">5</span>
            </div>
            <div class="close-btn" onclick="closeAd()">\u2715</div>
            
            <div class="header">
                <div class="title">\ud83d\udc8e Match-3 Puzzle</div>
                <div class="subtitle">Swipe to match gems!</div>
                <div class="ad-info">
                    <div class="ad-info-label">Ad Unit</div>
                    <div class="ad-info-value">\
    """ + adId + """
    </div>
                </div>
            </div>
            
            <div class="game-container">
                <div class="grid" id="grid"></div>
            </div>
            
            <div class="score">Matches: <span id="score">0</span></div>
            
            <button class="learn-more-btn" onclick="onLearnMoreClicked()">\ud83d\udd17 Learn More</button>
            
            <script>
                const gems = ['\ud83d\udd34', '\ud83d\udd35', '\ud83d\udfe2', '\ud83d\udfe1', '\ud83d\udfe3'];
                const gridSize = 6;
                let board = [];
                let score = 0;
                let timeLeft = 5;
                let isProcessing = false;
                let timerInterval = null;
                
                // Swipe detection variables
                let touchStartX = 0;
                let touchStartY = 0;
                let touchStartGem = null;
                const minSwipeDistance = 30; // pixels
                
                function initBoard() {
                    board = [];
                    for (let row = 0; row < gridSize; row++) {
                        board[row] = [];
                        for (let col = 0; col < gridSize; col++) {
                            board[row][col] = gems[Math.floor(Math.random() * gems.length)];
                        }
                    }
                    renderBoard();
                }
                
                function renderBoard() {
                    const grid = document.getElementById('grid');
                    grid.innerHTML = '';
                    
                    for (let row = 0; row < gridSize; row++) {
                        for (let col = 0; col < gridSize; col++) {
                            const gemDiv = document.createElement('div');
                            gemDiv.className = 'gem';
                            gemDiv.textContent = board[row][col];
                            gemDiv.dataset.row = row;
                            gemDiv.dataset.col = col;
                            
                            // Add touch event listeners for swipe
                            gemDiv.addEventListener('touchstart', handleTouchStart, {passive: false});
                            gemDiv.addEventListener('touchend', handleTouchEnd, {passive: false});
                            
                            grid.appendChild(gemDiv);
                        }
                    }
                }
                
                function handleTouchStart(e) {
                    if (isProcessing) return;
                    
                    e.preventDefault();
                    const touch = e.touches[0];
                    touchStartX = touch.clientX;
                    touchStartY = touch.clientY;
                    
                    const gem = e.currentTarget;
                    touchStartGem = {
                        row: parseInt(gem.dataset.row),
                        col: parseInt(gem.dataset.col)
                    };
                    
                    // Visual feedback
                    gem.classList.add('selected');
                }
                
                function handleTouchEnd(e) {
                    if (isProcessing || !touchStartGem) return;
                    
                    e.preventDefault();
                    const touch = e.changedTouches[0];
                    const touchEndX = touch.clientX;
                    const touchEndY = touch.clientY;
                    
                    // Calculate swipe distance
                    const deltaX = touchEndX - touchStartX;
                    const deltaY = touchEndY - touchStartY;
                    const absDeltaX = Math.abs(deltaX);
                    const absDeltaY = Math.abs(deltaY);
                    
                    // Remove visual feedback
                    document.querySelectorAll('.gem.selected').forEach(g => g.classList.remove('selected'));
                    
                    // Determine swipe direction
                    if (Math.max(absDeltaX, absDeltaY) < minSwipeDistance) {
                        // Too short, not a swipe
                        touchStartGem = null;
                        return;
                    }
                    
                    let targetGem = null;
                    
                    if (absDeltaX > absDeltaY) {
                        // Horizontal swipe
                        if (deltaX > 0) {
                            // Swipe right
                            if (touchStartGem.col < gridSize - 1) {
                                targetGem = {row: touchStartGem.row, col: touchStartGem.col + 1};
                            }
                        } else {
                            // Swipe left
                            if (touchStartGem.col > 0) {
                                targetGem = {row: touchStartGem.row, col: touchStartGem.col - 1};
                            }
                        }
                    } else {
                        // Vertical swipe
                        if (deltaY > 0) {
                            // Swipe down
                            if (touchStartGem.row < gridSize - 1) {
                                targetGem = {row: touchStartGem.row + 1, col: touchStartGem.col};
                            }
                        } else {
                            // Swipe up
                            if (touchStartGem.row > 0) {
                                targetGem = {row: touchStartGem.row - 1, col: touchStartGem.col};
                            }
                        }
                    }
                    
                    if (targetGem) {
                        swapGems(touchStartGem, targetGem);
                    }
                    
                    touchStartGem = null;
                }
                
                function swapGems(gem1, gem2) {
                    isProcessing = true;
                    const temp = board[gem1.row][gem1.col];
                    board[gem1.row][gem1.col] = board[gem2.row][gem2.col];
                    board[gem2.row][gem2.col] = temp;
                    
                    renderBoard();
                    
                    setTimeout(() => {
                        const matches = findMatches();
                        if (matches.length > 0) {
                            removeMatches(matches);
                        } else {
                            // Swap back if no match
                            const tempBack = board[gem1.row][gem1.col];
                            board[gem1.row][gem1.col] = board[gem2.row][gem2.col];
                            board[gem2.row][gem2.col] = tempBack;
                            renderBoard();
                            isProcessing = false;
                        }
                    }, 300);
                }
                
                function findMatches() {
                    const matches = [];
                    
                    // Check horizontal
                    for (let row = 0; row < gridSize; row++) {
                        for (let col = 0; col < gridSize - 2; col++) {
                            if (board[row][col] === board[row][col + 1] && 
                                board[row][col] === board[row][col + 2]) {
                                matches.push({row, col}, {row, col: col + 1}, {row, col: col + 2});
                            }
                        }
                    }
                    
                    // Check vertical
                    for (let col = 0; col < gridSize; col++) {
                        for (let row = 0; row < gridSize - 2; row++) {
                            if (board[row][col] === board[row + 1][col] && 
                                board[row][col] === board[row + 2][col]) {
                                matches.push({row, col}, {row: row + 1, col}, {row: row + 2, col});
                            }
                        }
                    }
                    
                    // Remove duplicates
                    return matches.filter((v, i, a) => a.findIndex(t => (t.row === v.row && t.col === v.col)) === i);
                }
                
                function removeMatches(matches) {
                    matches.forEach(({row, col}) => {
                        const gemDiv = document.querySelector('[data-row="' + row + '"][data-col="' + col + '"]');
                        if (gemDiv) gemDiv.classList.add('matched');
                    });
                    
                    setTimeout(() => {
                        matches.forEach(({row, col}) => {
                            board[row][col] = null;
                        });
                        
                        score++;
                        updateScore();
                        dropGems();
                    }, 500);
                }
                
                function dropGems() {
                    for (let col = 0; col < gridSize; col++) {
                        let emptyRow = gridSize - 1;
                        for (let row = gridSize - 1; row >= 0; row--) {
                            if (board[row][col] !== null) {
                                if (row !== emptyRow) {
                                    board[emptyRow][col] = board[row][col];
                                    board[row][col] = null;
                                }
                                emptyRow--;
                            }
                        }
                        
                        // Fill empty spaces
                        for (let row = 0; row <= emptyRow; row++) {
                            board[row][col] = gems[Math.floor(Math.random() * gems.length)];
                        }
                    }
                    
                    renderBoard();
                    
                    setTimeout(() => {
                        const newMatches = findMatches();
                        if (newMatches.length > 0) {
                            removeMatches(newMatches);
                        } else {
                            isProcessing = false;
                        }
                    }, 300);
                }
                
                function updateScore() {
                    document.getElementById('score').textContent = score;
                }
                
                function startTimer() {
                    timerInterval = setInterval(() => {
                        timeLeft--;
                        document.getElementById('timer').textContent = timeLeft;
                        
                        if (timeLeft <= 0) {
                            clearInterval(timerInterval);
                            // Hide timer when it reaches 0
                            document.querySelector('.timer-display').style.display = 'none';
                            // Activate close button
                            document.querySelector('.close-btn').classList.add('active');
                            // Automatically grant reward when timer completes
                            Android.onRewardEarned();
                        }
                    }, 1000);
                }
                
                function closeAd() {
                    if (timerInterval) {
                        clearInterval(timerInterval);
                    }
                    // Always call closeAd to properly close the ad
                    Android.closeAd();
                }
                
                function onLearnMoreClicked() {
                    Android.onAdClicked(0);
                }
                
                // Start game and timer
                initBoard();
                startTimer();
            </script>
        </body>
        </html>
    """);
    }
}
