/** STAND-IN part of CommunityServer: the objects of each scene and member. */
class SceneObjects
{
	void seed(CommunityServer.Scene scene)
	{
	}

	boolean answer(CommunityServer server, CommunityServer.Member sender, CommunityServer.Channel channel, String text)
	{
		return false;
	}
}
