package qsbk.app.live.b;

/** A large gift (24), played full screen. */
public class LiveMessageLargeGift extends LiveMessageGift {
}
